/*
 * A SecurityManager whose permission and member-access checks return without throwing, so every
 * such check passes.
 */
package com.selteria.etl.util;

import java.security.Permission;

public class GxSecurityManager extends SecurityManager
	{
	public void checkPermission(Permission p) {}
	public void checkPermission(Permission p, Object ctx) {}
	public void checkMemberAccess(Class clazz, int which) {}
	}
