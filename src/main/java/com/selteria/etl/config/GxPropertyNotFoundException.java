/*
 * Signals that a requested configuration key has no stored value.
 */
package com.selteria.etl.config;

import com.selteria.etl.util.GxException;

public class GxPropertyNotFoundException
   extends GxException
{
   public GxPropertyNotFoundException(String name) {
      super("Property <" +name+ "> not found in the configuration");
   }
}
