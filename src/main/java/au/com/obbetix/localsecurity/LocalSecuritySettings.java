/*
 * Holds the local security settings (a security type plus the IP and port of the mas element) in
 * one instance built at class load, which looks for security.xml in a directory derived from
 * catalina.home or the working directory. The setters mark the settings dirty only when a value
 * changes, and save() rebuilds the whole file from those fields. read() and its two helpers parse
 * the file back, each accepting upper-case tag and attribute names.
 */
package au.com.obbetix.localsecurity;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LocalSecuritySettings {
	
    private static Logger log = Logger.getLogger(LocalSecuritySettings.class);	
	/**
	 * Port kept when the file gives no port, an empty one or "0".
	 */
	private static final int masDefaultPort = 49999;
	private static final String masElementName = "mas";
	private static final String keyAttributeName = "key";
	private static final String typeElementName = "type";
	private static final String mas_IP_AttributeName = "mas_ip";
	private static final String mas_Port_AttributeName = "mas_port";
	private static final String rootElementName = "localSecurity";
	private static final String localSecurityFileName = "security.xml";
	
	/**
	 * Built eagerly, so the file is located and read once, on first use of the class; nothing here
	 * reads it again later.
	 */
	private static LocalSecuritySettings instance = new LocalSecuritySettings();
	
	private int masPort;
	private String masIP;
	private String filePath;
	/**
	 * Set by any setter that changes a value; save() writes nothing while it is false.
	 */
	private boolean savedRequired = false;
	private LocalSecurityType securityType;
	
	/**
	 * Defaults are set before read(), so any value missing from the file, or lost to a parse
	 * error, keeps its default: port 49999 and type NONE.
	 */
	private LocalSecuritySettings(){
		filePath = getFilePath();
		masPort = masDefaultPort;
		securityType = LocalSecurityType.NONE;
		if (new File(filePath + File.separator + localSecurityFileName).exists())
			read();
	}
	
	public static LocalSecuritySettings getInstance(){
		return instance;
	}
    
	public String getMASIPAddress() { return this.masIP; }
	
	public int getMASPort() { return this.masPort; }    
    
	public LocalSecurityType getSecurityType() { return securityType; }

    public void setMASIPAddress(String masIP){
    	if (this.masIP != masIP) {
    		this.masIP = masIP;
    		savedRequired = true;
    	}
    }
    
    public void setMASPort(int masPort){
    	if (this.masPort != masPort) {
    		this.masPort = masPort;
    		savedRequired = true;
    	}
    }    
    
    public void setSecurityType(LocalSecurityType securityType){
    	if (this.securityType != securityType) {
    		this.securityType = securityType;
    		savedRequired = true;
    	}
    }
	
	public void save() {
		
		try{
		
			// Writes only after a setter changed something and only when the type is not NONE, so
			// choosing NONE never creates or overwrites the file.
			if (savedRequired && !securityType.equals(LocalSecurityType.NONE)) {
				FileOutputStream xmlFile = new FileOutputStream(filePath + File.separator + localSecurityFileName);

				OutputFormat format = new OutputFormat();
				format.setIndenting(true);

				Document document = new DocumentImpl();
				Element root = document.createElement(rootElementName);
				
				Element securityTypeElement = document.createElementNS(null, typeElementName);
				securityTypeElement.setAttributeNS(null, keyAttributeName, String.valueOf(securityType.getType()));
				root.appendChild(securityTypeElement);
				
				// The mas element is written only with a non-empty IP, so a port set without an IP
				// is not saved.
				if (StringUtils.isNotEmpty(this.masIP)) {
					Element masElement = document.createElementNS(null, masElementName);
					masElement.setAttributeNS(null, mas_IP_AttributeName, this.masIP);
					masElement.setAttributeNS(null, mas_Port_AttributeName, String.valueOf(this.masPort));
					root.appendChild(masElement);
				}
				document.appendChild(root);

				XMLSerializer xmlSerializer = new XMLSerializer(xmlFile, format);
				xmlSerializer.asDOMSerializer();
				xmlSerializer.serialize(document.getDocumentElement());
				xmlFile.close();
			}
		} catch (IOException ioe) {
			log.debug(ioe);
			log.error("Failed to save the security xml file:" + ioe.getMessage());
		}
	}
	
	/**
	 * Prefers the parent of the canonical catalina.home directory; for example, catalina.home
	 * /opt/tomcat gives /opt. If catalina.home is unset, or that directory has no parent, the
	 * canonical working directory is used. Any exception yields an empty path, so the file name is
	 * then prefixed by the separator alone.
	 */
	private String getFilePath(){
		String path = null;
		try{
        	String tomcatPath = System.getProperty("catalina.home");
        	log.debug("tomcat path:" + (StringUtils.isNotEmpty(tomcatPath)? tomcatPath : "N/A"));
        	if (StringUtils.isNotEmpty(tomcatPath)) {
        		path = getFilePath(new File(tomcatPath).getCanonicalFile().getParentFile());
        		if (StringUtils.isEmpty(path))
        			path = getFilePath(new File(".").getCanonicalFile());
        	} else
        		path = getFilePath(new File(".").getCanonicalFile());
		} catch(Exception exception){
			log.error("Failed to get the local security settings file path:" + exception.getMessage());
			path = "";
		}
		
		return path;
	}
	
	/**
	 * Returns the absolute path of the directory, or an empty string for null, which the caller
	 * treats as the signal to fall back.
	 */
	private String getFilePath(File file){
		String path = null;
		try{
        	if (file != null) {
        		log.info("The local security settings file path:" + file.getAbsolutePath());
        		path = file.getAbsolutePath();
        	} else {
        		path = "";
        	}
		} catch(Exception exception){
			log.error("Failed to get the local security settings file path:" + exception.getMessage());
			path = "";
		}		
		
    	return path;
	}	
	
	private void read() {
		try {
			File xmlFile = new File(filePath + File.separator + localSecurityFileName);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the settings file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document inDoc = dBuilder.parse(xmlFile);
			// The number goes through mapSecurityType, so one that no constant uses, such as 7,
			// becomes NONE.
			int keyValue = getKeyValue(inDoc);
			securityType = LocalSecurityType.mapSecurityType(keyValue);
			setMASContactInfo(inDoc);
		} catch (ParserConfigurationException pce) {
			log.debug(pce);
			log.error("Failed to read the security xml file:" + pce.getMessage());
		} catch (SAXException se) {
			log.debug(se);
			log.error("Failed to read the security xml file:" + se.getMessage());
		} catch (IOException ioe) {
			log.debug(ioe);
			log.error("Failed to read the security xml file:" + ioe.getMessage());
		}
	}
	
	/**
	 * Looks for a type element, then TYPE, and on it a key attribute, then KEY. For example,
	 * key="2" returns 2. A missing or empty key gives NONE's -1, and a non-numeric key is caught
	 * and also gives -1.
	 */
	private int getKeyValue(Document inDoc) {
		int keyAttributeValue = -1;
		try{
			String keyValue = "";
			Element element;

			element = (Element) inDoc.getElementsByTagName(typeElementName).item(0);
			if (element == null) element = (Element) inDoc.getElementsByTagName(typeElementName.toUpperCase()).item(0);
			if (element != null) {
				keyValue = element.getAttribute(keyAttributeName);
				if (StringUtils.isEmpty(keyValue)) keyValue = element.getAttribute(keyAttributeName.toUpperCase());
			}
			
			if (StringUtils.isEmpty(keyValue))
				keyAttributeValue = LocalSecurityType.NONE.getType();
			else
				keyAttributeValue = Integer.parseInt(keyValue);

			log.info("From security xml, " + "KEY:" + keyAttributeValue);

		} catch (Exception exception){
			log.debug(exception);
			log.error("Failed to get security key from security xml file:" + exception.getMessage());
			keyAttributeValue = LocalSecurityType.NONE.getType();
		}
		
		return keyAttributeValue;
	}
	
	/**
	 * Reads mas_ip and mas_port, or their upper-case forms, from the first mas or MAS element.
	 * masIP is assigned before the port is parsed, so a non-numeric port is logged and leaves the
	 * file's IP alongside the previous port.
	 */
	private void setMASContactInfo(Document inDoc) {
		try{
			Element element;
			
			element = (Element) inDoc.getElementsByTagName(masElementName).item(0);
			if (element == null) element = (Element) inDoc.getElementsByTagName(masElementName.toUpperCase()).item(0);
			if (element != null) {
				masIP = element.getAttribute(mas_IP_AttributeName);
				if (StringUtils.isEmpty(masIP)) masIP = element.getAttribute(mas_IP_AttributeName.toUpperCase());
				
				String masPort = element.getAttribute(mas_Port_AttributeName);
				if (StringUtils.isEmpty(masPort)) masPort = element.getAttribute(mas_Port_AttributeName.toUpperCase());
				
				// An empty port or "0" keeps the current port, which during construction is the
				// default 49999.
				if ((StringUtils.isNotEmpty(masPort)) && (!masPort.equalsIgnoreCase("0"))) {
					this.masPort = Integer.parseInt(masPort);
				} 
				
				log.info("From security xml, " + "MAS_IP:" + masIP + " and MAS_PORT:" + this.masPort);
			}
			
		} catch (Exception exception){
			log.debug(exception);
			log.error("Failed to get MAS details from security xml file:" + exception.getMessage());
		}
	}
	
}
