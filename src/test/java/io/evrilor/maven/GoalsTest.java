package io.evrilor.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.evrilor.maven.utils.HttpUtils;
import io.evrilor.maven.utils.SMAPIWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.BranchConfig;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The goals against the stand-in of stubs/evrilor.py, which these tests start themselves. */
public class GoalsTest {
	private static final String KEY = "test-key";
	private static int port, tunnelPort;
	private static Process standIn;
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@BeforeClass
	public static void startStandIn() throws Exception {
		if (port == 0) {
			port = freePort();
			tunnelPort = freePort();
			System.setProperty("evrilor.api.url", "http://localhost:" + port + "/api");
			System.setProperty("evrilor.git.url", "http://__USERID:__APIKEY@localhost:" + port + "/git/__BOTKEY.git");
			System.setProperty("evrilor.tunnel.url", "http://localhost:" + tunnelPort);
		}
		standIn = new ProcessBuilder("python3", "stubs/evrilor.py", "" + port, "" + tunnelPort, KEY + ":user1:dev1")
				.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
	}
	
	@AfterClass
	public static void stopStandIn() throws Exception {
		standIn.destroy();
		standIn.waitFor();
	}
	
	@Test
	public void createWritesKeyAndChecksOutBotRepository() throws Exception {
		File dir = project(true);
		mojo(new Create(), dir, "createbot").execute();
		
		Properties props = props(dir);
		assertEquals(KEY, props.getProperty("evrilor.dev.apikey"));
		assertEquals("createbot", props.getProperty("evrilor.bot.name"));
		assertEquals(new JSONObject(SMAPIWrapper.getBotSpec(KEY, "createbot").getString("body")).getString("uuid"),
				props.getProperty("evrilor.bot.key"));
		try (Git git = Git.open(dir)) {
			assertEquals("master", git.getRepository().getBranch());
			assertEquals("refs/remotes/origin/master",
					new BranchConfig(git.getRepository().getConfig(), "master").getRemoteTrackingBranch());
			assertEquals("First commit", git.log().call().iterator().next().getShortMessage());
		}
		assertTrue(new File(dir, "README.md").exists());
	}
	
	@Test
	public void addWritesSameKeyAndChecksOutSameFiles() throws Exception {
		File created = project(true), added = project(true);
		mojo(new Create(), created, "addbot").execute();
		mojo(new Add(), added, "addbot").execute();
		
		assertEquals(props(created), props(added));
		try (Git a = Git.open(created); Git b = Git.open(added)) {
			assertEquals(a.getRepository().resolve("HEAD"), b.getRepository().resolve("HEAD"));
			assertEquals("refs/remotes/origin/master",
					new BranchConfig(b.getRepository().getConfig(), "master").getRemoteTrackingBranch());
		}
		assertTrue(new File(added, "README.md").exists());
	}
	
	@Test
	public void errorsReachTheUser() throws Exception {
		String noCfg = "gsbot-cfg.properties not found in src" + File.separator + "main" + File.separator + "resources";
		assertEquals(noCfg, cause(mojo(new Create(), project(false), "nocfg")));
		assertEquals(noCfg, cause(mojo(new Add(), project(false), "nocfg")));
		
		mojo(new Create(), project(true), "takenbot").execute();
		assertTrue(cause(mojo(new Create(), project(true), "takenbot")).contains("Bot Name is already in use."));
		assertTrue(cause(mojo(new Add(), project(true), "unknownbot")).contains("Bot not found."));
	}
	
	@Test
	public void tunnelRegistersCallbackAndForwardsToBot() throws Exception {
		SMAPIWrapper.createBot(KEY, "runbot", null);
		HttpServer bot = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		bot.createContext("/botcallback", exchange -> {
			byte[] answer = ("pong " + exchange.getRequestMethod()).getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		bot.start();
		TCPTunnel tcpTunnel = new TCPTunnel();
		Thread tunnel = new Thread(() -> {
			try {
				tcpTunnel.startTunnel(KEY, "runbot", bot.getAddress().getPort());
			} catch (InterruptedException e) {}
		});
		tunnel.setDaemon(true);
		tunnel.start();
		
		String callback = null;
		for (int i = 0; i < 100 && callback == null; i++) {
			Thread.sleep(100);
			callback = new JSONObject(SMAPIWrapper.getBotSpec(KEY, "runbot").getString("body")).optString("callback", null);
		}
		assertTrue(callback, callback.matches("http://localhost:\\d+/botcallback"));
		assertEquals("pong GET", HttpUtils.convertStreamToString(new URL(callback).openStream()));
		tcpTunnel.stopTunnel(new Server());
		bot.stop(0);
	}
	
	@Test
	public void startTunnelFailsWhenTunnelServerIsUnreachable() throws Exception {
		stopStandIn();
		try {
			InterruptedException e = assertThrows(InterruptedException.class,
					() -> new TCPTunnel().startTunnel(KEY, "runbot", 1));
			assertTrue(e.getMessage().contains("Unable to start bot."));
		} finally {
			startStandIn();
		}
	}
	
	private File project(boolean withCfg) throws Exception {
		File dir = tmp.newFolder();
		File resources = new File(dir, "src/main/resources");
		resources.mkdirs();
		if (withCfg) {
			new File(resources, "gsbot-cfg.properties").createNewFile();
		}
		return dir;
	}
	
	private static <T extends AbstractMojo> T mojo(T mojo, File dir, String botName) throws Exception {
		MavenProject project = new MavenProject();
		project.setFile(new File(dir, "pom.xml"));
		Resource resource = new Resource();
		resource.setDirectory(new File(dir, "src/main/resources").getPath());
		project.addResource(resource);
		set(mojo, "project", project);
		set(mojo, "apiKey", KEY);
		set(mojo, "botName", botName);
		return mojo;
	}
	
	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
	
	private static String cause(AbstractMojo mojo) {
		return assertThrows(MojoExecutionException.class, mojo::execute).getCause().getMessage();
	}
	
	private static Properties props(File dir) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir, "src/main/resources/gsbot-cfg.properties"))) {
			props.load(in);
		}
		return props;
	}
	
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
