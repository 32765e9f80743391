/*
 * Holds configuration values in one map keyed by names passed through GxUtils.normalizeName, so
 * every lookup, write and removal uses the same normalized form. String values come in through
 * set, which trims them; get reads them back and throws GxPropertyNotFoundException when the key
 * is absent. Subclasses fill the map in their own read method and can then call resolveMacros to
 * rewrite each value against the whole map.
 */
package com.selteria.etl.config;

import com.selteria.etl.util.GxUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Abstract base class for configurations. Each Config holds a bunch of key-value pairs
 * in the internal HashMap. Additional methods allow write to the list and resolve
 * substitution of &&macros ({@link #resolveMacros} method).
 */

public abstract class GxAbstractConfig
   implements IxConfig
{
   /**
    * Values are normally Strings, but setObject can store any object; get and resolveMacros cast
    * to String, so a non-String value read through them throws ClassCastException.
    */
   protected HashMap m_Map;

   public GxAbstractConfig() {
      m_Map = new HashMap();
   }

   public String get(String name) throws Throwable {
      String intName = GxUtils.normalizeName(name);
      String value = (String) m_Map.get(intName);
      if (value == null) {
         // The exception carries the normalized name, not the name the caller passed.
         throw new GxPropertyNotFoundException(intName);
      }
      return value;
   }

   /**
    * Only the not-found case falls back to defValue; any other failure from get still propagates.
    */
   public String get(String name, String defValue) throws Throwable {
      try {
         return get(name);
      }
      catch (GxPropertyNotFoundException e) {
         return defValue;
      }
   }

   public void set(String name, String value) {
      m_Map.put(GxUtils.normalizeName(name), value.trim());
   }

   public Object getObject(String name) throws Throwable {
      return m_Map.get(GxUtils.normalizeName(name));
   }

   public void setObject(String name, Object value) {
      m_Map.put(GxUtils.normalizeName(name), value);
   }

   public void remove(String name) {
      m_Map.remove(GxUtils.normalizeName(name));
   }

   /**
    * Replacing values with put on keys that already exist is not a structural change to a HashMap,
    * so iterating the key set while doing it does not raise ConcurrentModificationException.
    */
   public void resolveMacros() {
      Set set = m_Map.keySet();
      for (Iterator it = set.iterator(); it.hasNext(); ) {
         String name = (String) it.next();
         String value = (String) m_Map.get(name);
         value = GxUtils.replaceMacros(value, m_Map);
         m_Map.put(name, value);
      }
   }
}
