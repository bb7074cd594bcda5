/*
 * Exposes an HttpService's settings as a JMX MXBean. The object registers itself on the platform
 * MBean server under a fixed name when it is built. The JMX setters pass each change to the
 * HttpService and do not touch the fields here. The fields change only through the package-private
 * update methods, which store the new value and, when it differs, broadcast an
 * AttributeChangeNotification with a rising sequence number. tryStopService unregisters the bean
 * and drops its references.
 */
package vsh.system.http;

import fr.alnetix.jalvelix.jmx.http.HttpServiceMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public final class JmxHttpService
extends NotificationBroadcasterSupport
implements HttpServiceMXBean
{
	//	Fields
	private HttpService  _httpService;
	/**
	 * A single counter is shared by all notification kinds; incrementAndGet numbers the first
	 * notification 1, and each later one is one higher.
	 */
	private final AtomicLong   _notifySeqNum;
	private ObjectName   _jmxObjName;
	private	String           _httpEndPoint;
	private	int              _httpRedirectCode;
	private	boolean          _usingSessionCookies;
	private boolean          _serializableSession;
	private boolean          _requestDebugEnabled;
	private HttpService.RemoteAddrOption _remoteAddrOption;
	/**
	 * This holder stays null until resetSessions first runs. Until then getSessionTimeout reports
	 * 0 and updateSessionTimeout returns without storing anything.
	 */
	private volatile AtomicInteger _sessionTimeout;
	/**
	 * This holder stays null until resetSessions first runs. Until then getSessionCount reports 0
	 * and updateSessionCount ignores updates.
	 */
	private volatile AtomicInteger _sessionCount;
	//end(Fields)


	//	Constructors
	JmxHttpService(
		final HttpService                          httpService,
		final String                               httpEndPoint,
		final int                                  httpRedirectCode,
		final boolean                              usingSessionCookies,
		final boolean                              serializableSession,
		final boolean                              requestDebugEnabled,
		final HttpService.RemoteAddrOption         remoteAddrOption
	)
	throws JMException
	{
		super();
		
		assert  (null != httpService)   : "IHttpService";
		assert  (null != remoteAddrOption) : "RemoteAddrOption";
		
		_httpService         = httpService;
		_notifySeqNum        = new AtomicLong( 0L );
		// The object name is fixed, so a second instance registered in the same JVM is refused by
		// the MBean server with a JMException.
		_jmxObjName          = new ObjectName( "fr.alnetix.jalvelix:type=IHttpService,name=HttpService" );

		_httpEndPoint        = httpEndPoint;
		_httpRedirectCode    = httpRedirectCode;
		_usingSessionCookies = usingSessionCookies;
		_serializableSession = serializableSession;
		_requestDebugEnabled = requestDebugEnabled;
		_remoteAddrOption    = remoteAddrOption;
		_sessionTimeout      = null;
		_sessionCount        = null;
		
		final MBeanServer mbeans        = ManagementFactory.getPlatformMBeanServer();

		// Registration is the last step, so every field is already set when JMX clients first read
		// attributes.
		mbeans.registerMBean(     this, _jmxObjName       );
		
	} //end(constructor)

	void tryStopService() throws JMException
	{
		ObjectName jmxObjName = _jmxObjName;
		// A null name means the bean is already stopped, so a repeated call returns without
		// touching the MBean server.
		if ( jmxObjName == null ) return;
		
		final MBeanServer mbeans        = ManagementFactory.getPlatformMBeanServer();

		mbeans.unregisterMBean( jmxObjName );	
		
		// References are cleared only after unregisterMBean succeeds. If it throws, the name is
		// kept and the call can be retried.
		_httpService = null;
		_jmxObjName  = null;
	
	}
	//end(Constructors)
		
	//	java.lang.Object impl.
	@Override public String toString()
	{
		final ObjectName jmxObjName = _jmxObjName;
		return String.format(
			"%s[notificationCount:=%d]"
			,
			(jmxObjName != null) ? jmxObjName.getCanonicalName() : "JmxHttpService(stopped)",
			_notifySeqNum.get()
		);
	
	} //end(toString)
	//end(java.lang.Object impl.)
	
	
	//	Notifications
	private void postBooleanAttributeNotification( final String attributeName, final boolean updatedValue )
	{
		assert  (null != attributeName);
	
		// The old value is given as the opposite of the new one, which is correct only because
		// callers notify only when the boolean actually flipped.
		final Notification n = new AttributeChangeNotification(
			this,
			_notifySeqNum.incrementAndGet(), // seqnum
			System.currentTimeMillis(),
			attributeName+" set to "+updatedValue, // msg
			attributeName,
			"boolean",
			!updatedValue,
			updatedValue
		);

		sendNotification( n );
	
	} //end(postBooleanAttributeNotification)
	
	private void postStringAttributeNotification( final String attributeName, final String updatedValue, final String previousValue )
	{
		assert  (null != attributeName);
	
		final Notification n = new AttributeChangeNotification(
			this,
			_notifySeqNum.incrementAndGet(), // seqnum
			System.currentTimeMillis(),
			attributeName+" set to "+updatedValue, // msg
			attributeName,
			"String",
			previousValue,
			updatedValue
		);

		sendNotification( n );
	
	} //end(postStringAttributeNotification)

	private void postIntAttributeNotification(    final String attributeName, final int    updatedValue, final int    previousValue )
	{
		assert  (null != attributeName);
	
		final Notification n = new AttributeChangeNotification(
			this,
			_notifySeqNum.incrementAndGet(), // seqnum
			System.currentTimeMillis(),
			attributeName+" set to "+updatedValue, // msg
			attributeName,
			"int",
			previousValue,
			updatedValue
		);

		sendNotification( n );
	
	} //end(postIntAttributeNotification)
	//end(Notifications)
	
	
	//	HttpServiceMXBean impl.
	
	public boolean isUsingSessionCookies( )
	{
		return _usingSessionCookies;
	}
	synchronized void updateUsingSessionCookies( final boolean updatedValue )
	{
		// A notification goes out only when the value changes; setting the current value again is
		// silent.
		if ( updatedValue != _usingSessionCookies )
		{ _usingSessionCookies = updatedValue;
			
			postBooleanAttributeNotification( "UsingSessionCookies", updatedValue );
			
		}
		//end(if)
	}
		
	public boolean isSessionSerializable( )
	{
		return _serializableSession;
	}
	synchronized void updateSerializableSession( final boolean updatedValue )
	{
		if ( updatedValue != _serializableSession )
		{ _serializableSession = updatedValue;
			
			postBooleanAttributeNotification( "SerializableSession", updatedValue );
			
		}
		//end(if)
	}
	public void setSessionSerializable( final boolean sessionSerializable )
	{
		_httpService.setSessionSerializable( sessionSerializable );
		
	}
	
	synchronized void updateHttpRemoteAddr( final HttpService.RemoteAddrOption updatedValue )
	{
		// Null is rejected up front because the enum names of both values go into the
		// notification.
		if ( updatedValue == null ) throw new NullPointerException( "updatedValue" );
		
		HttpService.RemoteAddrOption previousValue = _remoteAddrOption;
		
		if ( updatedValue != previousValue )
		{ _remoteAddrOption = updatedValue;
		
		// Both values are reported by their enum constant names, the same form that getRemoteAddr
		// returns.
		postStringAttributeNotification( "RemoteAddr", updatedValue.name(), previousValue.name() );
		
		}
		//end(if)
		
	}
	
	public boolean isRequestDebugEnabled( )
	{
		return _requestDebugEnabled;
		
	}
	public String  getRemoteAddr( )
	{
		return _remoteAddrOption.name();
		
	}
	public void    setRemoteAddr( final String remoteAddr )
	{
		_httpService.setRemoteAddrOption( remoteAddr );
		
	}
	
	synchronized void updateRequestDebugEnabled( final boolean updatedValue )
	{
		if ( updatedValue != _requestDebugEnabled )
		{ _requestDebugEnabled = updatedValue;
		
		postBooleanAttributeNotification( "RequestDebugEnabled", updatedValue );
		
		}
		//end(if)
		
	}
	public void setRequestDebugEnabled( final boolean requestDebugEnabled )
	{
		_httpService.setRequestDebugEnabled( requestDebugEnabled );
		
	}
	
	public int  getHttpRedirectCode( )
	{
		return _httpRedirectCode;
		
	}
	public void setHttpRedirectCode( final int redirectCode )
	{
		_httpService.setHttpRedirectCode( redirectCode );
		
	}
	
	synchronized void updateHttpRedirectCode( final int updatedValue )
	{
		final int previousValue = _httpRedirectCode;
		
		if ( updatedValue != previousValue )
		{ _httpRedirectCode = updatedValue;
		
		postIntAttributeNotification( "HttpRedirectCode", updatedValue, previousValue );
		
		}
		//end(if)
		
	}
	
	public String getHttpEndPoint( )
	{
		return _httpEndPoint;
		
	}
	
	synchronized void updateHttpEndPoint( final String updatedValue )
	{
		assert  (null != updatedValue) : "required updatedValue";
	
		final String previousValue = _httpEndPoint;
		// equals is called on the new value, so a null previous endpoint (one passed as null at
		// construction) counts as a change and is reported as null.
		if ( !updatedValue.equals( previousValue )
		)
		{ _httpEndPoint = updatedValue;
		
		postStringAttributeNotification( "HttpEndPoint", updatedValue, previousValue );
		
		}
		//end(if)
		
	}
		
	
	public int  getSessionTimeout( )
	{
		final AtomicInteger sessionTimeout = _sessionTimeout;
		return (sessionTimeout != null) ? sessionTimeout.get() : 0;
		
	}
	
	synchronized void updateSessionTimeout( final int updatedValue )
	{
		final AtomicInteger sessionTimeout = _sessionTimeout;
		if ( sessionTimeout == null ) return; // sessions not reset yet
		
		// getAndSet swaps in the new value and returns the replaced one in a single step, so the
		// comparison uses exactly the value that was overwritten.
		final int previousValue = sessionTimeout.getAndSet( updatedValue );
		if ( updatedValue != previousValue )
		{ postIntAttributeNotification( "SessionTimeout", updatedValue, previousValue );
		
		}
		//end(if)
		
	}
	
	public int  getSessionCount( )
	{
		final AtomicInteger sessionCount = _sessionCount;
		return (sessionCount != null) ? sessionCount.get() : 0;
		
	}
	
	synchronized void resetSessions( final int sessionTimeout )
	{
		// The first call creates the counter at 0 with no notification. Later calls zero it and
		// always notify, even when it was already 0: a count of 5 gives a SessionCount
		// notification from 5 to 0.
		if ( _sessionCount == null ) _sessionCount = new AtomicInteger( 0 );
		else
		{
			final int v = _sessionCount.getAndSet( 0 );
			
			postIntAttributeNotification( "SessionCount", 0, v );
			
		}
		//end(if)
		
		if ( _sessionTimeout == null ) _sessionTimeout = new AtomicInteger( sessionTimeout );
				else
				{
					// As with the count, after the first call the timeout is replaced and a
					// notification is sent every time, even if the value is unchanged.
					final int v = _sessionTimeout.getAndSet( sessionTimeout );
					
					postIntAttributeNotification( "SessionTimeout", sessionTimeout, v );
				}
				//end(if)
				
	} //end(resetSessions)
	
	
	synchronized void updateSessionCount( final int updatedValue )
	{
		final AtomicInteger sessionCount = _sessionCount;
		// Before the first resetSessions, count updates are dropped rather than stored.
		if ( sessionCount == null ) return; // sessions not reset yet
		
		final int previousValue = sessionCount.getAndSet( updatedValue );
		if ( updatedValue != previousValue )
		{ postIntAttributeNotification( "SessionCount", updatedValue, previousValue );
		
		}
		//end(if)
		
	}
	//end(HttpServiceMXBean impl.)
	
	
} //end(JmxHttpService)
