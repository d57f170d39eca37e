/*
 * Implements a Maven goal that creates a new remote bot and wires it into the project. It loads
 * gsbot-cfg.properties from the first resource directory and creates the bot through SMAPIWrapper
 * with its name and optional description. It stores the API key, name and returned key in the
 * file, then asks for a git repository and clones it into the project base directory. Unlike the
 * add goal, cloneBotRepo reports failure as false instead of throwing, so the caller only logs a
 * warning. Any other exception becomes a MojoExecutionException.
 */
package io.evrilor.maven;

import io.evrilor.maven.utils.Constants;
import io.evrilor.maven.utils.SMAPIWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.transport.URIish;
import org.json.JSONObject;

@Mojo( name = "create", 
	 threadSafe = true, 
	 defaultPhase = LifecyclePhase.INITIALIZE, 
     requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME )
public class Create extends AbstractMojo {
    @Parameter( defaultValue = "${project}", readonly = true, required = true )
    private MavenProject project;
    
    @Parameter( property = "apiKey", required = true )
    private String apiKey;
    
    @Parameter( property = "botName", required = true )
    private String botName;
    
    /**
     * This parameter is optional, so it is passed to createBot as null when not given.
     */
    @Parameter( property = "description", required = false )
    private String description;
	
	@Override
	public void execute() throws MojoExecutionException {
		try {
			List<Resource> resources = project.getResources();
			// Only the first resource directory is used, and a project without resources fails
			// before the bot is created.
			if (resources.size() < 1) {
				throw new MojoExecutionException("Project resources not found.");
			} else {
				Resource resource = resources.get(0);
				File gsCfgPropsFile = new File(resource.getDirectory() +
											   File.separator + "gsbot-cfg.properties");
				if (!gsCfgPropsFile.exists()) {
					throw new MojoExecutionException("gsbot-cfg.properties not found in src" + File.separator + "main" +
													 File.separator + "resources");
				} else {
					Properties gsCfgProps = new Properties();
					// The file is read before the bot is created, so a missing file stops the goal
					// without creating a remote bot.
					try (FileInputStream gsCfgIn = new FileInputStream(gsCfgPropsFile)) {
						gsCfgProps.load(gsCfgIn);
					}
					
					getLog().info("");
					getLog().info("------------------------------------------------------------------------ ");
					getLog().info("Creating bot " + botName + " for " +  project.getName());
					getLog().info("------------------------------------------------------------------------ ");
					getLog().info("");
					getLog().info("Configuring gsbot-cfg.properties");
					
					JSONObject createBotResp = SMAPIWrapper.createBot(apiKey, botName, description);
		        	// A non-200 status aborts with the response body as the message, leaving the
		        	// properties file unchanged.
		        	if (createBotResp.getInt("status") != 200) {
		        		throw new MojoExecutionException(createBotResp.getString("body"));
		        	}
		        	
		        	// The body is a nested JSON string, and for creation the key is read from its
		        	// "botkey" field.
		        	String botKey = new JSONObject(createBotResp.getString("body")).getString("botkey");
		        	
		        	gsCfgProps.setProperty("evrilor.dev.apikey", apiKey);
					gsCfgProps.setProperty("evrilor.bot.name", botName);
					gsCfgProps.setProperty("evrilor.bot.key", botKey);
					// The whole file is rewritten, and comments and key order from the original
					// are not kept.
					try (FileOutputStream gsCfgOut = new FileOutputStream(gsCfgPropsFile)) {
						gsCfgProps.store(gsCfgOut, null);
					}
		        	
		        	getLog().info("Creating bot repository.");

		        	// The repository is requested only after the key has been saved, and its
		        	// result is not checked before syncing.
		        	SMAPIWrapper.createGit(botKey, apiKey);
		        	getLog().info("Synching with bot repository.");
		        	String userId = SMAPIWrapper.getUserId(apiKey);
		        	// A null user id means no git URL can be built, so only an error is logged and
		        	// the goal still reports success.
		        	if (userId != null) {
		        		String gitUrl = Constants.SMAPIConsts.GIT_URL.replace("__USERID", userId)
				        				.replace("__APIKEY", apiKey).replace("__BOTKEY", botKey);
		        		// A false result covers any failure inside the clone, from init through
		        		// checkout.
		        		boolean isSuccess = cloneBotRepo(gitUrl);
			        	if (!isSuccess) {
			        		getLog().info("");
			        		getLog().warn("Failed to sync with bot repository.");
			        	}
		        	} else {
		        		getLog().info("");
		        		getLog().error("Failed to sync with bot repository.");
		        	}
		    		getLog().info("");
		        	getLog().info("Bot created successfully!");
		    		getLog().info("");
		    	}
			}
		} catch (Exception e) {
			// All failures are rewrapped with an empty message, keeping the original as the cause.
			throw new MojoExecutionException("", e);
		}
		   
	}
    
    /**
     * Runs init, adding the "origin" remote, fetch, and checkout of a local master tracking
     * origin/master. The fetch must come before the checkout so origin/master exists. Returns true
     * only if every step completes.
     */
    private boolean cloneBotRepo(String gitUrl) {
    	try {
	    	InitCommand initCommand = Git.init().setDirectory(project.getBasedir());
	    	try (Git git = initCommand.call()) {
		    	RemoteAddCommand remoteAddCommand = git.remoteAdd();
				remoteAddCommand.setName("origin");
				remoteAddCommand.setUri(new URIish(gitUrl));
				remoteAddCommand.call();
				FetchCommand fetchCommand = git.fetch();
				fetchCommand.call();
				CheckoutCommand checkoutCommand = git.checkout();
				checkoutCommand.setCreateBranch(true)
					.setName("master")
					.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
					.setStartPoint("origin/master")
					.call();
			}
		} catch (Exception e) {
			// The stack trace goes to standard error rather than the Maven log, and the failure is
			// reduced to false.
			e.printStackTrace();
			return false;
		}
		return true;
    }
}
