/*
 * Extends Jetty's run goal to serve the bot locally and make it reachable from outside. It reads
 * the API key and bot name from gsbot-cfg.properties and starts a background thread. After a
 * delay, that thread either registers a callback on the given external URL or opens a TCPTunnel.
 * It then copies its injected parameters into the Jetty superclass and hands over to its blocking
 * run. The static userId and devId cache lookups across setCallback calls, which TCPTunnel also
 * makes whenever it gets a new tunnel port.
 */
package io.evrilor.maven;

import io.evrilor.maven.utils.SMAPIWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.eclipse.jetty.maven.plugin.JettyRunMojo;
import org.eclipse.jetty.server.Server;

@Mojo( name = "run", 
 		threadSafe = true, 
 		defaultPhase = LifecyclePhase.TEST_COMPILE, 
 		requiresDependencyResolution = ResolutionScope.TEST )
public class Run extends JettyRunMojo {
    @Parameter(defaultValue="${project}", readonly=true, required=true)
    private MavenProject project;
    
    @Parameter(defaultValue="${mojoExecution}", readonly=true)
    private MojoExecution execution;
    
    @Parameter(defaultValue="${project.artifacts}", readonly=true)
    protected Set<Artifact> projectArtifacts;
    
    @Parameter(defaultValue ="${plugin.artifacts}",readonly=true)
    protected List<String> pluginArtifacts;
    
    @Parameter(defaultValue="${project.build.outputDirectory}",required=true)
    protected File classesDirectory;
	
	/**
	 * The port is kept as a string; it is parsed to an int only in the tunnel branch and also used
	 * for jetty.port.
	 */
	@Parameter( property = "port", defaultValue = "8080")
    private String port;
	
	@Parameter( property = "ngrokUrl")
    private String ngrokUrl;
	
	@Override
	public void execute() throws MojoExecutionException {
		try {
			List<Resource> resources = project.getResources();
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
					try (FileInputStream gsCfgIn = new FileInputStream(gsCfgPropsFile)) {
						gsCfgProps.load(gsCfgIn);
					}
					
					// The thread is started before super.execute(), which blocks while Jetty runs,
					// so the callback setup happens in parallel with server start.
					startBot(server, gsCfgProps.getProperty("evrilor.dev.apikey"),
							gsCfgProps.getProperty("evrilor.bot.name"));
					
					// Setting jetty.port makes Jetty listen on the same port the tunnel forwards
					// to on localhost.
					System.setProperty("jetty.port", port);
					
					// The project is scanned every second and the webapp is reloaded automatically
					// on changes.
					super.scanIntervalSeconds = 1;
					// These fields shadow the superclass ones, so the injected values are copied
					// into super for Jetty to see them.
					super.project = project;
					super.execution = execution;
					super.reload = "automatic";
					super.projectArtifacts = projectArtifacts;
					super.pluginArtifacts = pluginArtifacts;
					super.classesDirectory = classesDirectory;
					super.execute();
				}	
			}
		} catch (Exception e) {
			throw new MojoExecutionException("", e);
		}
	}
	
	public void startBot(final Server server, final String apiKey, final String botName) {
    	final TCPTunnel tcpTunnel = new TCPTunnel();
    	Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
		    		// The three-second pause gives Jetty time to start listening before the
		    		// callback is registered or traffic is forwarded.
		    		Thread.sleep(3000);
		    		if (ngrokUrl != null && !ngrokUrl.trim().equals("")) {
		    			setCallback(apiKey, botName, ngrokUrl + "/botcallback");
		    		} else {
		    			// startTunnel blocks this thread for as long as the tunnel keeps
		    			// reconnecting.
		    			tcpTunnel.startTunnel(apiKey, botName, Integer.parseInt(port));
		    		}
		    	} catch (InterruptedException e) {
		    		if (e.getMessage() != null) {
		    			System.err.println("[ERROR] " + e.getMessage());
		    		}
		    		tcpTunnel.stopTunnel(server);
		    		try {
						server.stop();
					} catch (Exception e1) {}
		    	}
			}
		});
    	th.start();
    }
    
    /**
     * Once set, these values are reused for every later call, even if a different apiKey or
     * botName is passed.
     */
    public static String userId = null;
    public static String devId = null;
    
    /**
     * Looks up and caches the user id and dev id, registers the callback URL for the bot, then
     * prints the proxy command. With bot "mybot" and devId "42" the command is "proxy mybot$42".
     */
    public static void setCallback(String apiKey, String botName, String callback) {
    	if (userId == null) {
    		userId = SMAPIWrapper.getUserId(apiKey);
    		System.out.println("[INFO] ");
    	}
    	if (devId == null) {
    		devId = SMAPIWrapper.getDevId(apiKey, userId, botName);
    	}
    	SMAPIWrapper.setCallback(apiKey, userId, devId, botName, callback);
    	System.out.println("[INFO] --- Bot Started ---");
    	System.out.println("[INFO] You can use your bot on Evrilor Proxy Bot using: proxy " +
    			botName + "$" + devId + "\n\n------------------------------------------------------------------------\n");
    }
}
