/*
 * Maps integer slots to processor class names and creates each Processor lazily. addProcessor
 * reserves an empty slot and returns its index. On first use, process or processBuffer
 * instantiates the class through ObjectCache, binds it to device and then delegates to it.
 */
package sylalin.core.awt;

import sylalin.core.ObjectCache;
import sylalin.core.ValueArray;

public final class ProcessorRegistry {

	public AbstractRenderer device;
	String[] classNames;
	Processor[] processors;

	public ProcessorRegistry() {
		classNames=new String[0];
		processors=new Processor[0];
	}

	/**
	 * Set this before the first process call, since loadProcessor binds device only when a
	 * processor is created; already loaded processors keep their old target.
	 */
	public final void setDevice(AbstractRenderer renderer) {
		device=renderer;
	}

	public final Processor getProcessor(int index) {
		// Returns null both for out-of-range indices and for slots whose processor has not been
		// loaded yet.
		return (index > -1 && index < processors.length) ? processors[index] : null;
	}

	public final int addProcessor(String clsName) {

		int len=processors.length;

		Processor[] nnodes=new Processor[len+1];
		System.arraycopy(processors, 0, nnodes, 0, len);
		processors=nnodes;

		String[] tmpnodes=new String[len+1];
		System.arraycopy(classNames, 0, tmpnodes, 0, len);
		classNames=tmpnodes;
		classNames[len]=clsName;

		return len;
	}

	public final boolean loadProcessor(int idx) {
		try {
			// If instantiation throws, the slot stays null and false is returned, so process
			// yields -1 and each later call tries loading again.
			processors[idx]=(Processor)ObjectCache.newInstance(classNames[idx]);
			processors[idx].setTarget(device);
			return true;
		}
		catch(Exception ex) {
		}
		return false;
	}

	public final int process(int idx, ValueArray input, int mode) {
		return (processors[idx]!=null || loadProcessor(idx)) ? processors[idx].process(input, mode) : -1;
	}

	public final int processBuffer(int idx, ValueArray input,int[] indices,int count, int mode) {
		return (processors[idx]!=null || loadProcessor(idx)) ? processors[idx].processBuffer(input, indices,count,mode) : -1;
	}


}
