/*
 * Loads the settings part of a graph XML document into an IxConfig as flat string keys. read
 * stores the root's Name as etl_name, then copies each element under config, then each connection
 * under the known connection-type groups. Connection fields are mapped through paired arrays: the
 * node name at index i is stored under the config name at the same index. setGeneralProperties
 * runs last, so it sees the keys already written from the config section.
 */
package com.selteria.etl.graph;

import com.selteria.etl.action.GxMonitoredSqlAction;
import com.selteria.etl.config.IxConfig;
import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 This class is responsible for understanding the configuration part of the graph XML
*/
public class GxGraphConfig{

	public static final String CONNECTION_NODE = "connection";
	
	/**
	 * Each *_NODE_NAMES array is paired with the *_CONFIG_NAMES array below it. readConnection
	 * walks the node array and reads the config array at the same position, so both arrays must
	 * keep the same length and order.
	 */
	public static final String[] DB_CONN_NODE_NAMES = {"UserName", "Password", "JdbcDriverName", "JdbcUrl", "PreSql"};
	public static final String[] DB_CONN_CONFIG_NAMES = {"jdbc_user_name", "jdbc_password", "jdbc_driver", "jdbc_connect_string", "pre_sql"};

	public static final String[] MSOLAP_CONN_NODE_NAMES = {"Server", "Database", "Cubes", "Dimensions", "MiningModels"};
	public static final String[] MSOLAP_CONN_CONFIG_NAMES = {"server", "database", "Cubes", "Dimensions", "MiningModels"};

	public static final String[] MSBCP_CONN_NODE_NAMES = {"Server", "UserName", "Password"};
	public static final String[] MSBCP_CONN_CONFIG_NAMES = {"server_name", "user_name", "password"};

	public static final String[] ORACLELOADER_CONN_NODE_NAMES = {"Server", "UserName", "Password"};
	public static final String[] ORACLELOADER_CONN_CONFIG_NAMES = {"tns_alias", "user_name", "password"};

	public static final String[] INFORMATICA_CONN_NODE_NAMES = {"Command", "User_Name", "Password", "Server","Session_Log_Dir","UserName", "Password", "Jdbc_Driver", "Jdbc_Connect_String", "Jdbc_User_Name", "Jdbc_Password"};
	public static final String[] INFORMATICA_CONN_CONFIG_NAMES = {"command", "user_name", "password", "server","session_log_dir","jdbc_user_name", "jdbc_password", "jdbc_driver", "jdbc_connect_string", "jdbc_user_name", "jdbc_password"};

	public static final String[] DECISIONSTREAM_CONN_NODE_NAMES = {"CatalogType", "ConnectionString", "BinDirectory", "Jdbc_Driver", "Jdbc_Connect_String", "Jdbc_User_Name", "Jdbc_Password"};
	public static final String[] DECISIONSTREAM_CONN_CONFIG_NAMES = {"CatalogType", "ConnectionString", "BinDirectory", "jdbc_driver", "jdbc_connect_string", "jdbc_user_name", "jdbc_password"};

	public static void read(Document doc, IxConfig config) throws Throwable{
		// get name and store it in config
		String etlName = GxXmlUtils.getChildNodeValue(doc.getDocumentElement(), "Name");
		config.set("etl_name", etlName);
		// find and read stuff under config node
		Element configElement = GxXmlUtils.getFirstNamedChild(doc.getDocumentElement(), "config");
		NodeList prefixNodes = configElement.getChildNodes();
		for ( int i=0; i<prefixNodes.getLength(); i++){
			Node prefixNode = prefixNodes.item(i);
			if ( prefixNode instanceof Element ){
				// Element children become prefix.name keys. For example,
				// <GENERAL><DISABLE_TABLE_MONITORING>true</DISABLE_TABLE_MONITORING></GENERAL>
				// gives GENERAL.DISABLE_TABLE_MONITORING = true. The instanceof checks skip text
				// and comment nodes at both levels.
				String prefix = prefixNode.getNodeName();
				NodeList itemNodes = prefixNode.getChildNodes();
				int count=0;
				for (int j=0; j<itemNodes.getLength(); j++ ){
					Node itemNode = itemNodes.item(j);
					if ( itemNode instanceof Element ){
						String name = itemNode.getNodeName();
						String value = GxXmlUtils.getNodeValue(itemNode);
						config.set(prefix + "." + name, value);
						count ++;
					} // if
				} // for
				// An element with no element children is stored under its own name with no prefix,
				// so <Foo>bar</Foo> sets Foo = bar.
				if ( count == 0 ){
					// if no children, take a shortcut
					String name = prefixNode.getNodeName();
					String value = GxXmlUtils.getNodeValue(prefixNode);
					config.set(name, value);
				}
			} // if
		} // for
		// get connections
        Element connectionsElement = GxXmlUtils.getFirstNamedChild(doc.getDocumentElement(), "connections");
        // Each call handles one connection-type group. A group that is absent from the XML is
        // skipped inside readConnections.
        readConnections(connectionsElement, "DbConnection", DB_CONN_NODE_NAMES, DB_CONN_CONFIG_NAMES, config);
        readConnections(connectionsElement, "MsOlapConnection", MSOLAP_CONN_NODE_NAMES, MSOLAP_CONN_CONFIG_NAMES, config);
        readConnections(connectionsElement, "MsBcpConnection", MSBCP_CONN_NODE_NAMES, MSBCP_CONN_CONFIG_NAMES, config);
        readConnections(connectionsElement, "OracleLoaderConnection", ORACLELOADER_CONN_NODE_NAMES, ORACLELOADER_CONN_CONFIG_NAMES, config);
        readConnections(connectionsElement, "InformaticaConnection", INFORMATICA_CONN_NODE_NAMES, INFORMATICA_CONN_CONFIG_NAMES, config);
        readConnections(connectionsElement, "DecisionStreamConnection", DECISIONSTREAM_CONN_NODE_NAMES, DECISIONSTREAM_CONN_CONFIG_NAMES, config);
		// general properties
		setGeneralProperties(config);	
	}
	
    /**
     * Finds the group element named connectionType and returns at once if it is null. Otherwise it
     * reads every connection child of that group. Each connection's Name text, passed through
     * GxUtils.nvl, becomes the middle part of that connection's keys.
     */
    protected static void readConnections( Element parent, String connectionType, String[] nodeNames, String[] configNames, IxConfig config ) throws Throwable{
    	Element connectionTypeElement = GxXmlUtils.getFirstNamedChild( parent, connectionType ); 
    	if ( connectionTypeElement==null ) return;
        NodeList connectionNodes = GxXmlUtils.getChildNodesByTagName( connectionTypeElement, CONNECTION_NODE );
        for ( int i=0; i<connectionNodes.getLength(); i++ ){
            Element connectionNode = (Element)connectionNodes.item( i );
            String connectionName = GxUtils.nvl( GxXmlUtils.getChildNodeValue(connectionNode, "Name") );
            readConnection( connectionNode, connectionName, nodeNames, configNames, config );
        }
    }	
    			
	/**
	 * Writes one key per entry of nodeNames, in the form connection.<name>.<configName>. For
	 * example, a DbConnection named dw with UserName etl gives connection.dw.jdbc_user_name = etl.
	 * Fields absent from the XML are still written, with whatever GxUtils.nvl returns for them.
	 */
	public static void readConnection( Element parent, String connectionName, String[] nodeNames, String[] configNames, IxConfig config ) throws Throwable{
		for ( int j=0; j<nodeNames.length; j++ ){
			String nodeName = nodeNames[j];
            String configName = configNames[j];
            String value = GxUtils.nvl( GxXmlUtils.getChildNodeValue(parent, nodeName) );
			config.set( "connection."+connectionName+"."+configName, value );
		}
	}
	
	protected static void setGeneralProperties(IxConfig config) throws Throwable{
		// Only the value true, in any letter case, calls disableTableMonitoring. A missing key
		// defaults to false and leaves GxMonitoredSqlAction untouched.
		if ( "true".equalsIgnoreCase(config.get("GENERAL.DISABLE_TABLE_MONITORING", "false")) ) GxMonitoredSqlAction.disableTableMonitoring();
	}	
}
