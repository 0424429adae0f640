package com.dorralio.dojo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.my2k.kando.KandoJava;
import com.my2k.kandoui.KandoUI;

/**
 * Drives the SSO flows. Each Signal* method starts a flow only when SSO is not busy and returns
 * true only when the call returns 6; KandoPollingPump then polls until the flow ends.
 */
public class CDMy2KGlue implements KandoJava.DebugCallback {
	private Activity mActivity = null;
	private String mLocale = null;

	private KandoUI m_kandoUI = null;
	private KandoJava m_kandoAPI = null;
	private Handler m_handler = null;
	private final int EVENT_POLLING_DELAY_MS = 100;

	// Polling interface
	private interface PollingCompleteCallback {
		public void call(int Result);
	}

	private PollingCompleteCallback m_pollingCompleteCb = null;

	public CDMy2KGlue() {
	}

	public void onCreate(Activity pActivity, Bundle savedInstanceState, String kandoStorageDir) {
		
		mActivity = pActivity;
		
		mLocale = "en-US";

		// Initialize the UI Wrapper. This will initialize all the InstanceLib's
		// for you and do the work for KandoUI.
		m_kandoUI = new KandoUI(mActivity, /* Activity: Reference to the currently running activity */
								this, /* DebugCallBack when things happen */
								0 /* Debugging information level */
								);

		// create the handler so we can setup our event pump
		m_handler = new Handler();

		// Important to initialize the m_kandoAPI to whatever m_kandoUI has the
		// most updated version of
		m_kandoAPI = m_kandoUI.getKandoJava();
		
	}
	
	public void onStart() {
	}
	
	public void onDestroy() {
        // Stop polling a flow that is still running
        m_handler.removeCallbacks(KandoPollingPump);

        // De-initialize the UI wrapper
        m_kandoUI.KandoUIDeInit();

        m_kandoAPI.SSODeinit();		
	}
	
	public void setLocale(String locale) {
		if (locale == null) {
			mLocale = "en-US";
		} else {
			mLocale = locale;
		}
	}
	
	/**
     * must be called before any other SSO function
     * @param cbContainer pointer to SSO_CALLBACKS container 
     * @param debugInfoCbContainer pointer to SSO_DEBUGGING_INFO_CALLBACKS container
     */
	public void initSSO(int cbContainer, int debugInfoCbContainer, int serverMode, boolean debugInfoFlag, String clientID, String secret) {
		m_kandoAPI.SSOInit(cbContainer, debugInfoCbContainer);
		
		// Values outside 0..3 fall back to 0; for example, 5 becomes 0.
		if ((serverMode < 0) || (serverMode > 3))
			serverMode = 0;
		m_kandoAPI.setSSOServerMode(serverMode);
		m_kandoAPI.setSSODebugMode(debugInfoFlag);
		m_kandoAPI.setSSOClientInfo(clientID, secret);		
	}
	
	/**
     * to check whether user is currently logged in or not
     * @return indicator whether user is currently logged in or not
     */
	public boolean isLoggedIn() {
		return m_kandoAPI.isSSOLoggedIn();
	}

	public int createContainer() {
		return m_kandoAPI.CreateContainer();
	}
	
	public void deleteContainer(int containerID) {
		m_kandoAPI.DeleteContainer(containerID);
	}
	 
	public void setContainerValue(int containerID, String stringKey, String stringValue) {
		m_kandoAPI.SetContainerValue(containerID, stringKey, stringValue);
	}

	public String getContainerValue(int containerID, String stringKey) {
		return m_kandoAPI.GetContainerValue(containerID, stringKey);
	}
	
	public boolean isContainerEmpty(int containerID) {
		return m_kandoAPI.IsContainerEmpty(containerID);
	}

        @Override
	public void DebugInfoCallback(String str, String str1) {
        	if (str != null){
        		if (str1 != null) {
        			Log.i("DorraLio", "[My2K_Debug] " + str + ": " + str1);
        		} else {
        			Log.i("DorraLio", "[My2K_Debug] " + str);
        		}        		        		
        	} else {
        		if (str1 != null) {
        			Log.i("DorraLio", "[My2K_Debug]: " + str1);
        		}
        	}
        }

	public boolean SignalAutoLogon(boolean bUseSafeTemplate, int kandoConfig) {
		boolean bRetVal = false;
		
		if (!m_kandoAPI.isSSOBusy()) {
			// Build bit flag and make the call
			int iFlags = 570425344;

			// Exactly one of the two flags is OR-ed onto the base flags.
			iFlags |= bUseSafeTemplate ? 16777216 : 67108864;

			int iReturnValue = m_kandoAPI.SSOLogon(iFlags, mLocale, kandoConfig);
			
			// start polling once the request was accepted
			if (6 == iReturnValue) {
				// The first dispatch runs synchronously on the caller's thread; later ones run on
				// the handler's thread.
				KandoPollingPump.run();
				bRetVal = true;
			}
		}
		return bRetVal;
	}
	
	public boolean SignalMenuFlowStart(int kandoConfig) {
		boolean bRetVal = false;
		
		if (!m_kandoAPI.isSSOBusy()) {
			int iReturnValue = m_kandoAPI.SSOMenu(536870912, mLocale, kandoConfig);
			
			if (6 == iReturnValue) {
				KandoPollingPump.run();
				bRetVal = true;
			}
		}
		
		return bRetVal;
	}

	/**
     * invoke the SSO Load Strings process
     * when it completes it may start the auto logon
     */
	public boolean SignalLoadStrings(final boolean bUseAutoLogonAfterLoadStrings, final boolean bUseSafeTemplate, final int kandoConfig) {
		boolean bRetVal = false;
		if (!m_kandoAPI.isSSOBusy()) {
			// Build bit flag and make the call
			
			int iFlags = 570425344;

			int iReturnValue = m_kandoAPI.SSOLoadStrings(iFlags, mLocale);

			if (6 == iReturnValue) {
				// Replaces any pending callback, so only the latest load-strings request chains.
				// It fires once when polling ends, whatever the result.
				m_pollingCompleteCb = new PollingCompleteCallback() {
					public void call(int Result) {
						if (m_kandoAPI.areSSOLogonTokensCached() &&
							bUseAutoLogonAfterLoadStrings)
						{
							// Starts its own polling run. Its return value is ignored, so a busy
							// SSO silently skips the auto logon.
							SignalAutoLogon(bUseSafeTemplate, kandoConfig);
						}
					}
				};
				KandoPollingPump.run();
				bRetVal = true;
			}
		}
		
		return bRetVal;
	}
	
	public boolean SignalLogonFlowStart(int kandoConfig) {
		boolean bRetVal = false;
		if (!m_kandoAPI.isSSOBusy()) {
			int iReturnValue = m_kandoAPI.SSOLogon(536870912, mLocale, kandoConfig);

			if (6 == iReturnValue) {
				KandoPollingPump.run();
				bRetVal = true;
			}
		}
		
		return bRetVal;
	}

	public boolean SignalCreateAccountFlowStart(int kandoConfig) {
		boolean bRetVal = false;
		if (!m_kandoAPI.isSSOBusy()) {
			int iReturnValue = m_kandoAPI.SSOLogon(536870916, mLocale, kandoConfig);

			if (6 == iReturnValue) {
				KandoPollingPump.run();
				bRetVal = true;
			}
		}
		
		return bRetVal;
	}
	
	public boolean SignalLogoffFlowStart() {
		boolean bRetVal = false;
		// Kick off the logoff process.
		if (!m_kandoAPI.isSSOBusy()) {
			int iReturnValue = m_kandoAPI.SSOLogoff(536870912);

			if (6 == iReturnValue) {
				KandoPollingPump.run();
				bRetVal = true;
			}
		}
		
		return bRetVal;
	}
	
    // Our method for dispatching events from SSO which we use
    // a Handler to fire off our DelayedPoll to set this up.
    final Runnable KandoPollingPump = new Runnable() {
        public void run() {

            // Dispatch a single SSO event
            int iReturnValue = m_kandoAPI.SSODispatchHandler(4096);
            
            // Codes 7, 8 and 6 keep polling. Any other code ends the flow and is delivered to
            // native code under 32.
            if ((7 != iReturnValue)
            		&& (8 != iReturnValue)
            		&& (6 != iReturnValue) ) {
		            CDAndroidNativeCalls.deliverLong(32, iReturnValue);
	            	if (m_pollingCompleteCb != null) {
	            		PollingCompleteCallback completeCb = m_pollingCompleteCb;
	            		// Cleared before the call so the callback runs only once, even when the
	            		// flow it starts ends at its first dispatch.
	            		m_pollingCompleteCb = null;
	            		completeCb.call(iReturnValue);
	            	}
            	} else {
            		// keep polling while the flow is still in progress
                	m_handler.postDelayed(this, EVENT_POLLING_DELAY_MS);
            	}
        }
    };

}
