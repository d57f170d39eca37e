package io.evrilor.maven.utils;

public class Constants {
	// the tunnel server's address, for gsbot:run; -Devrilor.tunnel.url=... points it elsewhere
	public static final String TUNNEL_URL = System.getProperty("evrilor.tunnel.url", "https://localtunnel.me");
	
	public static class SMAPIConsts {
		// the Evrilor platform's API; -Devrilor.api.url=... points it elsewhere
		public static final String API_URL = System.getProperty("evrilor.api.url", "https://api.evrilor.io/sm/api");
		// a bot's git repository, with the placeholders __USERID, __APIKEY and __BOTKEY
		public static final String GIT_URL = System.getProperty("evrilor.git.url",
				"https://__USERID:__APIKEY@git.evrilor.io/__BOTKEY.git");
	}
}
