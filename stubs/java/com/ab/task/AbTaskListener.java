// Stand-in for AndBase's AbTaskListener: get() runs on the AbTaskQueue thread, update() on the
// main thread afterwards.
package com.ab.task;

public abstract class AbTaskListener {

	public abstract void get();

	public abstract void update();
}
