package vsh.system.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facade around Throwable providing a filtered view of the call stack.
 * 
 */
public final class Fault {


	/**
	 * *Package* from which the stack trace must be filtered.
	 * 
	 */
	public static final String FILTER_FROM_PACKAGENAME
		= "vsh";
	
	private final String _className;
	private final String _message;
	
	private final List<StackTraceElement> _stack;
	
	private final Fault _nextFault;

	/**
	 * Cause chains are converted eagerly and recursively, one Fault per cause.
	 */
	Fault(Throwable t) {
		
		_stack = createFilteredStack(t);
		
		_className = t.getClass().getName();
		_message = t.getMessage();
		
		_nextFault = ( t.getCause() != null ) ? new Fault(t.getCause()) : null;
	}
	
	/**
	 * Returns the stack trace elements of 't' filtered from 'FILTER_FROM_PACKAGENAME', ordered
	 * callee(fault origin)-to-caller.
	 * 
	 */
	static List<StackTraceElement> createFilteredStack(Throwable t) {
		
		assert(t != null) : "required t:Throwable";

		StackTraceElement[] stackSource = t.getStackTrace();
		int stackSize = stackSource.length;
		if (stackSize < 1)
			return Collections.emptyList();

		List<StackTraceElement> stackTarget = new ArrayList<StackTraceElement>(stackSize);

		// The trailing '.' keeps a package such as "vshx" from matching "vsh".
		final String prefix = new StringBuilder(1+FILTER_FROM_PACKAGENAME.length()).
		append(FILTER_FROM_PACKAGENAME).
		append('.'). // SAME AS: StackTraceElement.getClassName()
		toString();

		boolean foundEntryFrame = false;
		
		// Walks from the outermost caller inward. Frames are skipped until the first "vsh." class,
		// then every inner frame is kept, including non-"vsh" callees. For origin X, vsh.B, vsh.C,
		// Thread.run, this keeps C, B, X; Thread.run is dropped.
		for (int i = stackSize -1; i >= 0; i--) {

			StackTraceElement frameSource = stackSource[i];
			String className = frameSource.getClassName();

			/*
			 * "Found Entry Frame" denotes the outermost frame of the filtered package, which
			 * becomes the first element added to 'stackTarget'.
			 */

			if (!foundEntryFrame && className.startsWith(prefix))
				foundEntryFrame = true;

			if (foundEntryFrame) {

				// The copy keeps only class, method, file and line.
				StackTraceElement frameTarget = new StackTraceElement(
						className,
						frameSource.getMethodName(),
						frameSource.getFileName(),
						frameSource.getLineNumber()
				);
				
				stackTarget.add(frameTarget);
			}
		}

		// With assertions off and no "vsh." frame, the result is simply empty.
		assert(foundEntryFrame) :
			"method for internal use only by "+FILTER_FROM_PACKAGENAME+".* packages!";
		
		/*
		 * Stack source: Callee-to-Caller
		 * Stack target: Caller-to-Callee
		 * 
		 */

		Collections.reverse(stackTarget);
		
		/*
		 * Stack target: Callee (fault origin)-to-Caller
		 */
		
		return Collections.unmodifiableList(stackTarget);
	}
	
	/*
	 * Object
	 */
	
	public String toString() {
		
		return _className + ": " + _message;
	}
	
	/*
	 * Properties
	 */
	
	/**
	 * Returns the 'getClass().getName()' at the time the Fault instances is created.
	 * @return Never 'null'.
	 */
	public String getClassName() {
		return _className;
	}
	
	/**
	 * The value returned by 'Throwable.getMessage()'.
	 * @return May be 'null'.
	 */
	public String getMessage() {
		return _message;
	}

	/**
	 * Returns the next fault denoting the 'Throwable.getCause()' value at the time the 
	 * Fault instances is created.
	 * @return May be 'null'.
	 */
	public Fault getNextFault() {
		return _nextFault;
	}

	/**
	 * Returns a callee(fault origin)-to-caller oriented list of 'Throwable.getStackTrace()'
	 * elements filtered from 'FILTER_FROM_PACKAGENAME' *package*.
	 * @return Never 'null'.
	 */
	public List<StackTraceElement> getStack() {
		return _stack;
	}
}
