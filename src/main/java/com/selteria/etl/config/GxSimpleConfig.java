/*
 * Loads one or more properties files, whose paths are given as a ';'-separated string, into the
 * shared configuration map. It then resolves macros over the combined result. A file can declare a
 * prefix that is put in front of each of its keys that has no dot. Files are read in the listed
 * order, so a later file overwrites a same-named key from an earlier one.
 */
package com.selteria.etl.config;

import com.selteria.etl.util.GxUtils;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Configuration subclass that reads properties files.
 */

public class GxSimpleConfig
   extends GxAbstractConfig
{
   protected String[] m_FileNameArr;

   public GxSimpleConfig() {
      super();
   }

   /**
    * Macros are resolved only after every file has been read, so a value can refer to keys from
    * any of the listed files.
    */
   public GxSimpleConfig(String fileNames) throws Throwable {
      this();
      m_FileNameArr = GxUtils.decomposeWithSeparator(fileNames, ";");
      read();
      resolveMacros();
   }

   public void read() throws Throwable {
      for (int i = 0; i < m_FileNameArr.length; i++) {
         String fileName = m_FileNameArr[i];
         Properties props = new Properties();
         FileInputStream fis = new FileInputStream(fileName);
         try {
            props.load(fis);
         }
         finally {
            // The stream is closed even when load fails; the exception then propagates, and
            // entries from files read earlier stay in the map.
            fis.close();
         }
         String prefix = props.getProperty("prefix");
         // The prefix key is tried as "prefix", then "Prefix", then "PREFIX"; the first one found
         // wins.
         prefix = prefix == null ? props.getProperty("Prefix") : prefix;
         prefix = prefix == null ? props.getProperty("PREFIX") : prefix;
         prefix = prefix == null ? "" : prefix +".";
         for (Enumeration enumeration = props.propertyNames(); enumeration.hasMoreElements(); ) {
            String name = (String) enumeration.nextElement();
            String value = props.getProperty(name);
            // With prefix "db", key "user" becomes "db.user", while "db.host" keeps its name
            // because it already contains a dot; the "prefix" key itself becomes "db.prefix".
            name = (name.indexOf('.') == -1 ? prefix : "") + name;
            set(name, value);
         }
      }
   }
}
