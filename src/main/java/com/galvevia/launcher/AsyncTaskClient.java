/*
 * Receives a finished command name together with its result string.
 */
package com.galvevia.launcher;

public interface AsyncTaskClient 
{
	public void taskFinishCallback(String command, String result);
}
