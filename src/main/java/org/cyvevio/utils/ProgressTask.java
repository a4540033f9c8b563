/*
 * Tracks progress as a tree of counted tasks: each task counts position up to length, and on
 * completion adds one unit to its parent. start stamps the start time, work advances the count and
 * refreshes a remaining-time estimate, and children are registered by name and found by a name
 * path.
 */
package org.cyvevio.utils;

import java.util.HashMap;
import java.util.Map;

public class ProgressTask {

	private String name;

	private String description;

	private int length = 1;
	private int position = 0;

	/**
	 * Keyed by name; reusing a name in createChild replaces the earlier child here, though that
	 * child still reports to this parent.
	 */
	private Map<String ,ProgressTask> childMap = new HashMap<String ,ProgressTask>();

	private ProgressTask parent;

	private long start = 0;
	private long finish = 0;
	private long lastPoint = -1;

	// estimate time
	private long estimate = 0;

	public ProgressTask(String name, String description) {
		super();
		this.parent = null;
		this.name = name;
		this.description = description;
	}

	public ProgressTask(ProgressTask parent, String name, String description) {
		super();
		this.parent = parent;
		this.name = name;
		this.description = description;
	}
	public ProgressTask(ProgressTask parent, String name, String description, int length) {
		super();
		this.parent = parent;
		this.name = name;
		this.description = description;
		this.length = length;
	}

	public ProgressTask createChild(String name, String description, int length){
		ProgressTask task = new ProgressTask(this,name,description,length);
		childMap.put(name, task);
		return task;
	}

	public ProgressTask getChild(String name){
		return childMap.get(name);
	}

	/**
	 * Walks one name per level from this task; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ProgressTask getChild(String... nameArray){
		ProgressTask progressTask = getChild(nameArray[0]);
		if(progressTask == null) return null;
			for(int i =1; i<nameArray.length;i++){
				progressTask = progressTask.getChild(nameArray[i]);
				if(progressTask == null) return null;
		}
		return progressTask;
	}

	public void start(){
		// Must run before work; otherwise start stays 0 and the estimate and getDuration count
		// from the epoch.
		start = System.currentTimeMillis();
	}

	public void work(){
		// The guard stops all work once position reaches length, so the parent gets exactly one
		// unit per child.
		if(position < length){
			position++;
			calculateTime();
			if(position >=length){
				if(parent != null) parent.work();
				finish =  System.currentTimeMillis();
			}
		}
	}

	public void work(int workCount){
		if(position < length){
			// position can overshoot: length 10, position 8, work(5) gives 13, still one parent
			// step.
			position = position+workCount;
			calculateTime();
			if(position >=length){
				if(parent != null) parent.work();
				finish =  System.currentTimeMillis();
			}
		}
	}


	private void calculateTime() {
		if(position > 0 && position < length){
			if(lastPoint < 0){
				lastPoint = this.start;
			}
			// Time since the last point times the steps left: 200 ms with length 10 and position 4
			// gives 1200 ms.
			estimate = (System.currentTimeMillis() - lastPoint )*(length - position);
			lastPoint =  System.currentTimeMillis();
		}else{
			estimate = 0;
		}
	}


	public int getLength() {
		return length;
	}

	public int getPosition() {
		return position;
	}

	public ProgressTask getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getEstimate() {
		if( finish > 0)
			return 0;
		return estimate;
	}

	public long getDuration(){
		if( finish > 0)
			return finish-start;
		return System.currentTimeMillis()-start;
	}

    public long getFinish() {
        return finish;
    }
}
