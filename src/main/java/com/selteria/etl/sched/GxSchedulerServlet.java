/*
 * Serves GxController to XML-RPC clients and starts the scheduler at most once for each loading of
 * this class. init calls super.init first, which builds the XML-RPC server and its handler mapping
 * through newXmlRpcHandlerMapping; only after that does getXmlRpcServletServer() have a config to
 * switch extensions on. The mapping registers the handler and a converter that turns incoming
 * Object[] arrays into String[]. The started flag and the ping counter are static, so every
 * instance of the servlet shares them.
 */
package com.selteria.etl.sched;

import com.selteria.etl.GxScheduler;

import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeConverter;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;

/**
 * Start of the server web app: serves GxController to remote clients as the XML-RPC handler
 * "Controller" and starts the scheduler once, as a daemon thread.
 */
public class GxSchedulerServlet extends XmlRpcServlet {
	/**
	 * getCounter and setCounter read and write this under the class lock.
	 */
	protected static int m_Counter = 0; // ping counter
	protected static boolean m_SchedulerStarted = false;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) getXmlRpcServletServer().getConfig();
		serverConfig.setEnabledForExtensions(true);
		// The class lock and the flag keep GxScheduler.initialize from running twice when more
		// than one instance is initialised.
		synchronized (GxSchedulerServlet.class) {
			if (!m_SchedulerStarted) {
				GxScheduler.initialize(true);
				// The flag is set only after initialize returns; if initialize throws, the flag
				// stays false and the next init tries again.
				m_SchedulerStarted = true;
			}
		}
	}

	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		// Without this, handler methods that return void could not be called.
		mapping.setVoidMethodEnabled(true);
		mapping.setTypeConverterFactory(new TypeConverterFactoryImpl() {
			// XML-RPC arrays arrive as Object[]; executeBatch and executeBatchOn take String[]
			public TypeConverter getTypeConverter(Class pClass) {
				return pClass == String[].class ? STRING_ARRAY : super.getTypeConverter(pClass);
			}
		});
		// Clients call the handler's methods as Controller.<methodName>.
		mapping.addHandler("Controller", GxController.class);
		return mapping;
	}

	/**
	 * Accepts null, or an Object[] whose items are each null or a String. For example {"a", null}
	 * becomes String[]{"a", null}, while {"a", 1} is rejected.
	 */
	protected static final TypeConverter STRING_ARRAY = new TypeConverter() {
		public boolean isConvertable(Object value) {
			if (!(value instanceof Object[])) return value == null;
			for (Object item : (Object[]) value)
				if (item != null && !(item instanceof String)) return false;
			return true;
		}

		public Object convert(Object value) {
			// copyOf into a String[] would throw ArrayStoreException on a non-String item, which
			// isConvertable has already ruled out.
			return value == null ? null : Arrays.copyOf((Object[]) value, ((Object[]) value).length, String[].class);
		}

		// Return values go back unchanged.
		public Object backConvert(Object value) {
			return value;
		}
	};

	public static synchronized int getCounter() {
		return m_Counter;
	}

	public static synchronized void setCounter(int counter) {
		m_Counter = counter;
	}
}
