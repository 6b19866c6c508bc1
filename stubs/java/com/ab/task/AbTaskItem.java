// Stand-in for AndBase's AbTaskItem: one task for AbTaskQueue.
package com.ab.task;

public class AbTaskItem {

	public AbTaskListener listener;
}
