/*
 * Loads an XML configuration file at web.dir plus filePath into a tree of UxApp, SearchEngine,
 * BdnaAPI and BdnaAdmin objects through XStream, and keeps it in a singleton. Callers change
 * values through getUxApp and its setters, then call save. Save turns the tree back into XML,
 * pretty-prints it with dom4j in UTF-8, overwrites the file and loads it again. Both loading and
 * saving only log errors and never throw them.
 */
package bdna.ux.config;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class UXConfig
{
	private static Logger logger = Logger.getLogger("UX");
	private static volatile UXConfig instance = null;

	private static String filePath = "/WEB-INF/conf/UX.Configuration.xml";
	private static XStream xstream = new XStream();
	/**
	 * Stays null if loading fails in the constructor, so getUxApp can then return null.
	 */
	private static UxApp uxApp;

	private UXConfig()
	{
		try
		{
			config2UXApp();
		}
		catch(Exception e)
		{
			logger.error(e);
		}
	}

	private void config2UXApp()
	{
		xstream.alias("uxApp", UxApp.class);
		// Sets XStream's type permissions to allow the nested classes of UXConfig, whose names
		// match the wildcard, such as UXConfig$SearchEngine.
		xstream.allowTypesByWildcard(new String[]{"bdna.ux.config.UXConfig$*"});
		// If web.dir is unset, the path begins with the text null and the load fails.
		uxApp = (UxApp) xstream.fromXML(new File(System.getProperty("web.dir")
				+ filePath));
	}

	/**
	 * Double-checked locking on the volatile field creates and loads the configuration only once.
	 */
	public static UXConfig getInstance()
	{
		if (instance == null)
		{
			synchronized (UXConfig.class)
			{
				if (instance == null)
				{
					instance = new UXConfig();
				}
			}
		}
		return instance;
	}

	public void save()
	{
		synchronized (UXConfig.class)
		{
			try
			{
				String xml = xstream.toXML(uxApp);
				OutputFormat format = OutputFormat.createPrettyPrint();
				format.setEncoding("UTF-8");
				// XStream's output is parsed again so that XMLWriter can write it indented with a
				// UTF-8 declaration.
				SAXReader saxReader = new SAXReader();
				Document doc = saxReader
						.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
				XMLWriter writer = new XMLWriter(new FileOutputStream(new File(
						System.getProperty("web.dir") + filePath)), format);
				writer.write(doc);
				// Closing flushes the output to the file.
				writer.close();

				// Reloading replaces uxApp with new objects, so references taken from getUxApp
				// before save no longer match the stored configuration.
				config2UXApp();
			}
			catch(Exception e)
			{
				logger.error(e);
			}
		}
	}

	public UxApp getUxApp()
	{
		return uxApp;
	}
	
	public class UxApp
	{
		private Boolean analyzeSeparation;
		/**
		 * XStream maps elements by field name, so this field and the SearchEngine fields expect
		 * capitalized element names such as Host and HTTPPort.
		 */
		private SearchEngine SearchEngine;
		private BdnaAPI bdnaAPI;
		private BdnaAdmin bdnaAdmin;
		private Boolean videoPanelState;
		
		public void setAnalyzeSeparation(Boolean value)
		{
			analyzeSeparation = value;
		}

		public Boolean getAnalyzeSeparation()
		{
			return analyzeSeparation;
		}
		
		public void setSearchEngine(SearchEngine value)
		{
			SearchEngine = value;
		}

		public SearchEngine getSearchEngine()
		{
			return SearchEngine;
		}
		
		public void setBdnaAPI(BdnaAPI value)
		{
			bdnaAPI = value;
		}

		public BdnaAPI getBdnaAPI()
		{
			return bdnaAPI;
		}
		
		public void setBdnaAdmin(BdnaAdmin value)
		{
			bdnaAdmin = value;
		}

		public BdnaAdmin getBdnaAdmin()
		{
			return bdnaAdmin;
		}		
		
		public void setVideoPanelState(Boolean value)
		{
			videoPanelState = value;
		}

		public Boolean getVideoPanelState()
		{
			return videoPanelState;
		}
	}

	public class SearchEngine
	{
		private String Host;
		private int HTTPPort;
		private int TPCPort;
		private String InterJarPath;

		public void setHost(String value)
		{
			Host = value;
		}

		public String getHost()
		{
			return Host;
		}

		public void setHTTPPort(int value)
		{
			HTTPPort = value;
		}

		public int getHTTPPort()
		{
			return HTTPPort;
		}

		public void setTPCPort(int value)
		{
			TPCPort = value;
		}

		public int getTPCPort()
		{
			return TPCPort;
		}

		public void setInterJarPath(String value)
		{
			InterJarPath = value;
		}

		public String getInterJarPath()
		{
			return InterJarPath;
		}
	}

	public class BdnaAPI
	{
		private String protocol;
		private String host;
		private int port;
		private String virtualDirectory;
		private String token;

		public void setProtocol(String value)
		{
			protocol = value;
		}

		public String getProtocol()
		{
			return protocol;
		}

		public void setHost(String value)
		{
			host = value;
		}

		public String getHost()
		{
			return host;
		}

		public void setPort(int value)
		{
			port = value;
		}

		public int getPort()
		{
			return port;
		}

		public void setVirtualDirectory(String value)
		{
			virtualDirectory = value;
		}

		public String getVirtualDirectory()
		{
			return virtualDirectory;
		}

		public void setToken(String value)
		{
			token = value;
		}

		public String getToken()
		{
			return token;
		}

		public String getUrl()
		{
			return getProtocol()+"://"+getHost()+":"+getPort()+"/"+getVirtualDirectory()+"/";
		}
	}

	public enum TechnopediaRole
	{
		TECHNOPEDIA_ADMIN, TECHNOPEDIA_EDITOR, TECHNOPEDIA_VIEWER
	};

	/**
	 * isWA compares these constants by name as strings.
	 */
	public enum Authentication
	{
		IWA, WA, AD, LDAP
	};

	public class BdnaAdmin
	{		
		private String protocol;
		private String host;
		private int port;
		private String virtualDirectory;
		private String authentication;
		private String domain;
		private String username;
		private String password;
		
		public void setProtocol(String value)
		{
			protocol = value;
		}

		public String getProtocol()
		{
			return protocol;
		}
		
		public void setHost(String value)
		{
			host = value;
		}

		public String getHost()
		{
			return host;
		}

		public void setPort(int value)
		{
			port = value;
		}

		public int getPort()
		{
			return port;
		}	
		
		public void setVirtualDirectory(String value)
		{
			virtualDirectory = value;
		}

		public String getVirtualDirectory()
		{
			return virtualDirectory;
		}
		
		public void setAuthentication(String value)
		{
			authentication = value;
		}

		public String getAuthentication()
		{
			return authentication;
		}
		

		public void setDomain(String value)
		{
			domain = value;
		}

		public String getDomain()
		{
			// A null domain gives an empty string, and other values are trimmed, so " CORP "
			// becomes "CORP".
			return domain!=null?domain.trim():"";
		}
		
		public void setUsername(String value)
		{
			username = value;
		}

		public String getUsername()
		{
			// Handled like the domain: null gives an empty string and other values are trimmed.
			return username!=null?username.trim():"";
		}
		
		public void setPassword(String value)
		{
			password = value;
		}

		public String getPassword()
		{
			return password;
		}	
			
		public String getUrl()
		{
			return getProtocol()+"://"+getHost()+":"+getPort()+"/"+getVirtualDirectory()+"/";
		}

		public Boolean isWA()
		{
			// Only the exact, case-sensitive strings "WA" and "IWA" give true. "AD" and "LDAP"
			// give false, and a null authentication throws NullPointerException.
			if(getAuthentication().equals(Authentication.WA.toString())
					|| getAuthentication().equals(Authentication.IWA.toString()))
				return true;
			else
				return false;
		}
	}
}
