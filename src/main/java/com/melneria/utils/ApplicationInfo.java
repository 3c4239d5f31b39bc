package com.melneria.utils;

import android.content.Context;

public class ApplicationInfo
{
	private static final String TAG = "PT.ApplicationInfo";
	/**
	 * Must be set before getNativeLibsPath returns a real directory instead of an empty string.
	 */
	private static Context m_context = null;
	
	public static void setContext(Context context)
	{
		m_context = context;
	}
	
	/**
	 * Get native libraries path
	 * @return the native library directory, or an empty string if no context is set
	 */
	public static String getNativeLibsPath()
	{
		if (m_context == null)
			return "";
		
		return m_context.getApplicationInfo().nativeLibraryDir;
	}
}
