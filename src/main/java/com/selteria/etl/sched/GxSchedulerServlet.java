package com.selteria.etl.sched;

import com.selteria.etl.GxScheduler;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;

/**
 * Start of the server web app: serves GxController to remote clients as the XML-RPC handler
 * "Controller" and starts the scheduler once, as a daemon thread.
 */
public class GxSchedulerServlet extends XmlRpcServlet {
	protected static int m_Counter = 0; // ping counter
	protected static boolean m_SchedulerStarted = false;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) getXmlRpcServletServer().getConfig();
		serverConfig.setEnabledForExtensions(true);
		synchronized (GxSchedulerServlet.class) {
			if (!m_SchedulerStarted) {
				GxScheduler.initialize(true);
				m_SchedulerStarted = true;
			}
		}
	}

	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.setVoidMethodEnabled(true);
		mapping.addHandler("Controller", GxController.class);
		return mapping;
	}

	public static synchronized int getCounter() {
		return m_Counter;
	}

	public static synchronized void setCounter(int counter) {
		m_Counter = counter;
	}
}
