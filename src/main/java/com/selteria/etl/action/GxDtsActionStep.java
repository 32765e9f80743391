/*
 * Describes one DTS package step: the step's display text becomes the step name and the package's
 * own step name becomes the object name.
 */
package com.selteria.etl.action;

import java.sql.Timestamp;

public class GxDtsActionStep extends GxAbstractActionStep {
  
  public GxDtsActionStep(IxAction action, String name, String description,
    boolean success, Timestamp startTime, Timestamp endTime) throws Throwable {

    super(action);

    m_Name = description;
    m_Success = success;
    m_StartTime = startTime;
    m_EndTime = endTime;
    m_ObjectName = name;
  }

  public GxDtsActionStep(IxAction action, String name, boolean success,
    Timestamp startTime, Timestamp endTime) throws Throwable {
    
    // With a single name, it serves as both display text and object name.
    this(action, name, name, success, startTime, endTime);
  }
}
