/*
 * Reads a list of launch moments from XML and decides whether the list currently allows a launch.
 * read takes the join rule from the AllMoments child and loads every launchingMoment under
 * launchingMoments, leaving out moments marked to be ignored. isValid then combines the moments'
 * own isValid results under either the any rule or the all rule.
 */
package com.selteria.etl.graph;

import com.selteria.etl.util.GxUtils;
import com.selteria.etl.util.GxXmlUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GxAbstractLaunchMomentList {
    protected static final int ANY_MOMENT_IS_VALID = 0;
    protected static final int ALL_MOMENTS_ARE_VALID = 1;

    /**
     * Holds either ANY_MOMENT_IS_VALID (the default) or ALL_MOMENTS_ARE_VALID.
     */
    protected int m_JoinType;
    protected ArrayList m_LaunchMoments;

    public GxAbstractLaunchMomentList() {
        m_JoinType = ANY_MOMENT_IS_VALID;
        m_LaunchMoments = new ArrayList();
    }

    public GxAbstractLaunchMomentList(Element parent) throws Throwable {
        this();
        read(parent);
    }

    /**
     * read appends to m_LaunchMoments without clearing it, so calling it twice keeps the moments
     * from both calls.
     */
    public void read(Element parent) throws Throwable {
        String allMoments = GxUtils.nvl(GxXmlUtils.getChildNodeValue(parent, "AllMoments"));
        // Only the text "true" (in any case) selects the all rule; a missing or different value
        // keeps the any rule.
        m_JoinType = "true".equalsIgnoreCase(allMoments) ? ALL_MOMENTS_ARE_VALID : ANY_MOMENT_IS_VALID;
        Element launchingMomentsElement = GxXmlUtils.getFirstNamedChild(parent, "launchingMoments");
        if (launchingMomentsElement != null) {
            readLaunchMoments(launchingMomentsElement, "launchingMoment");
        }
    }

    public void readLaunchMoments(Element parent, String nodeName) throws Throwable {
        NodeList nodeList = GxXmlUtils.getChildNodesByTagName(parent, nodeName);
        for (int i = 0; i < nodeList.getLength(); i++) {
            GxLaunchMoment launchMoment = new GxLaunchMoment((Element) nodeList.item(i));
            // Ignored moments are never stored, so they take no part in isValid.
            if (!launchMoment.isIgnore()) {
                m_LaunchMoments.add(launchMoment);
            }
        }
    }


    /**
     * An empty list is always valid. Under the any rule the loop returns true at the first valid
     * moment, and false if none is valid; for example, [false, true] gives true. Under the all
     * rule it returns false at the first invalid moment, and true otherwise; for example, [true,
     * false] gives false.
     */
    public boolean isValid() throws Throwable {
        if (m_LaunchMoments.size() == 0) {
            return true;
        }
        for (Iterator it = m_LaunchMoments.iterator(); it.hasNext(); ) {
            GxLaunchMoment launchMoment = (GxLaunchMoment) it.next();
            boolean valid = launchMoment.isValid();
            if (m_JoinType == ANY_MOMENT_IS_VALID && valid) {
                return true;
            }
            if (m_JoinType == ALL_MOMENTS_ARE_VALID && !valid) {
                return false;
            }
        }
        return (m_JoinType == ALL_MOMENTS_ARE_VALID);
    }

    /**
     * Passes the reset on to every stored moment.
     */
    public void ClearLastCustomFunctionPollMoment() {
        Iterator it = m_LaunchMoments.iterator();
        while (it.hasNext()) {
            GxLaunchMoment launchMoment = (GxLaunchMoment)it.next();
            launchMoment.ClearLastCustomFunctionPollMoment();
        }
    }
}
