/*
 * Shows a pop-up naming the caller of an incoming call when the user is signed in and enterprise
 * call identification is on. The broadcast receiver registers one process-wide CallToastListener
 * for call-state changes the first time it runs. When the phone rings, the listener starts a
 * background task. The task fetches the current calls from the server, finds the one whose number
 * matches the incoming number, and picks a name from the local contact lookup or from the call
 * details. The result shows as a repeated centered toast until the call stops ringing, or as an
 * error toast for authorization failures.
 */
package org.belrito.iris.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.CallDetails;
import com.belrito.android.xsilibrary.core.CallList;
import com.belrito.android.xsilibrary.core.ErrorPayload;
import com.belrito.android.xsilibrary.errors.ErrorResponseException;
import com.belrito.android.xsilibrary.errors.AuthorizationException;
import com.belrito.android.xsilibrary.errors.CommunicationException;
import com.belrito.android.xsilibrary.errors.UnauthorizedException;
import com.belrito.android.xsilibrary.errors.XsiException;
import com.bt.btcloudvoice.R;

import org.belrito.iris.contacts.ContactLookup;
import org.belrito.iris.contacts.XsiSessionManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    
    private final String logTag = "PhoneStateBroadcastReceiver";
    /**
     * Static so it outlives each receiver instance; once set, later broadcasts register nothing,
     * and the listener keeps the context from the first broadcast.
     */
    private static CallToastListener listener = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(logTag, "onReceive...");
        
        TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is kept per process, because the receiver is created anew for each
        // broadcast.
        if (listener == null && tel != null) {
            listener = new CallToastListener(context);
            tel.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
    
    public static class CallToastListener extends PhoneStateListener {
        private final String logTag = "CustomPhoneStateListener";
        private CallLookupTask lookupTask = null;
        Context context;
        Toast toast = null;

        /**
         * Set when ringing and cleared on every other state; the re-show thread polls it to know
         * when to stop.
         */
        boolean toastActive = false;
        /**
         * Shared by every toast this listener shows; showToast writes the caller name into its
         * alerttext view before each display.
         */
        static View toastView;
        /**
         * Set under the CallToastListener class lock so repeated RINGING callbacks for one call
         * start only one lookup; reset when the call leaves the ringing state.
         */
        static boolean lookupInProgress;
        private XsiSessionManager session;
        final Handler handler = new Handler();

        CallToastListener(Context context) {
            this.context = context;
            // An unstarted task, so onCallStateChanged can always call cancel on lookupTask
            // without a null check.
            this.lookupTask = new CallLookupTask();
            this.session = XsiSessionManager.getInstance();

            createToastView(context);
        }
        
        private void showToast(String callername) {
          // A lookup that finds no matching call leaves callerName null and still reports success,
          // so that case ends here with only a log line.
          if (callername != null && callername.length() > 0) {
              TextView alertText = (TextView)toastView.findViewById(R.id.alerttext);
              alertText.setText(callername);

              toast = new Toast(context);
              toast.setDuration(Toast.LENGTH_LONG);
              toast.setView(toastView);
              toast.setGravity(Gravity.CENTER, 0, 0);

              // Re-show the toast until the call leaves the ringing state
              new Thread() {
                  @Override
                  public void run() {
                      // Each pass shows the toast again and then sleeps for the interval read from
                      // resources; the loop ends at the first check after toastActive turns false.
                      while (toastActive) {
                          toast.show();
                          
                          try {
                              sleep(context.getResources().getInteger(R.integer.IDENTIFY_ENTERPRISECALLS_TIMEOUT));
                          } catch (InterruptedException e) {
                              Logger.d(logTag, e.getLocalizedMessage());
                          }
                      }
                  }
              }.start();
          } else {
              Logger.d(logTag, "Null for toast, no toast displayed.");
          }
        }
        
        /**
         * Static because the view it fills is the static toastView.
         */
        private static void createToastView(Context context) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            toastView = inflater.inflate(R.layout.alerttoast, null);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
          super.onCallStateChanged(state, incomingNumber);

          // Only RINGING can start a lookup, and only with a signed-in session that has enterprise
          // identification on; idle or off-hook stops the re-show loop and lets the next ring
          // start a fresh lookup.
          if (state == TelephonyManager.CALL_STATE_RINGING) {
              Logger.d(logTag, "Incoming number:" + incomingNumber);
              if(this.session.isSignedIn() && this.session.isEnterpriseCallIdentificationEnabled()) {

                  Logger.e(logTag, "User Logged and opted for identify enterprise call");
                  synchronized (CallToastListener.class) {
                      if (!lookupInProgress) {
                          toastActive = true;


                          // The value 6 selects the only case in queryCallerName's switch; any
                          // other value would skip the lookup and report success with no name.
                          String requestType = String.valueOf(6);

                          // An AsyncTask instance runs only once, so any earlier task is cancelled
                          // and a new one is built for each lookup.
                          this.lookupTask.cancel(true);
                          this.lookupTask = new CallLookupTask();
                          this.lookupTask.execute( new String[] {requestType, incomingNumber} );
                          lookupInProgress = true;


                      }
                  }
              }
          } else {
              toastActive = false;
              lookupInProgress = false;
          }
        }

        /**
         * Async query about callerID.
         */
        protected class CallLookupTask extends AsyncTask<Object, Void, Object>{
            public String errorMessage = null;
            /**
             * Zero means success; queryCallerName stores negative codes for local failures, or the
             * server's own code from an error payload.
             */
            public int errorCode = 0;

            int requestType = 0;
            String incomingNumber = null;
            String callerName = null;

            @Override
            protected Object doInBackground(Object... arg0) {
                // Runs on a worker thread; the arguments arrive as a String array because
                // onCallStateChanged passes one.
                return queryCallerName((String[]) arg0);
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread with the Boolean returned by queryCallerName.
                showLookupResult((Boolean) result);
            }

            /**
             * Clears the error fields.
             */
            @Override
            protected void onPreExecute() {
                errorMessage = null;
                errorCode = 0;
            }

            /**
             * Queries the server for the caller name of the incoming number.
             * @return true if no error occurred
             */
            protected Boolean queryCallerName(String... arg0) {
                boolean success = false;
                // The first element is the request type as text and the second is the incoming
                // number.
                requestType = Integer.parseInt(arg0[0]);
                incomingNumber = arg0[1];

                try {

                    CallList list = null;

                    switch (requestType) {
                    case 6:
                        Logger.e(logTag, "Requesting for list of all calls");
                        // An empty number skips all server requests; the method then reports
                        // success with callerName still null.
                        if (!TextUtils.isEmpty(incomingNumber)) {
                            list = session.getXsiRequestManager(session.getLoginInfo()).getCalls();
                            // Each call id needs its own getCallDetails request; the loop stops at
                            // the first call that PhoneNumberUtils.compare treats as the same
                            // number, for example one written with separators and one without.
                            for(int i = 0; i < list.getCallIds().size(); i++) {
                                CallDetails info = null;
                                Logger.d(logTag, "Getting the call details from the server");
                                info = session.getXsiRequestManager(session.getLoginInfo()).getCallDetails(list.getCallIds().get(i));
                                if(info != null && !TextUtils.isEmpty(info.getNumber())) {
                                    Logger.d(logTag, String.format("Checking whether incoming call number %s matching with the callDetail number %s", incomingNumber, info.getNumber()));
                                    if(PhoneNumberUtils.compare(incomingNumber, info.getNumber())) {
                                        Logger.d(logTag, "Matching!");

                                        // A name from the local contact lookup takes priority over
                                        // the name the server gives for the call.
                                        ContactLookup.ContactInfo contactInfo = ContactLookup.getInstance().lookup(incomingNumber);

                                        if (contactInfo != null && contactInfo.getName() != null) {
                                            callerName = contactInfo.getName();
                                        }
                                        else {
                                            callerName = info.getName();
                                        }
                                        // Falls back to the number itself; for example, a server
                                        // name of "Unknown" for 0123 gives the toast text "0123".
                                        if (callerName == null || callerName.length() == 0 || "Unavailable".equalsIgnoreCase(callerName) || "Unknown".equalsIgnoreCase(callerName)) {
                                            Logger.d(logTag, "Matched with name unavailable");
                                            callerName = incomingNumber;
                                        }
                                        // This break leaves only the for loop; the switch is left
                                        // by the break that follows it.
                                        break;
                                    }
                                    else {
                                        Logger.d(logTag, "Not matching!");
                                    }
                                }
                            }
                        }
                        break;
                    }
                } catch (ErrorResponseException e) {
                    // The payload's own code is kept, so a server error shows a toast only if its
                    // code happens to be -2.
                    ErrorPayload error = e.getError();
                    errorMessage = error.getMessage();
                    errorCode = error.getCode();
                } catch (UnauthorizedException e) {
                    errorMessage = e.getMessage();
                    // Unauthorized and AuthorizationException share code -2, and only that code brings up a
                    // visible error toast.
                    errorCode = -2;
                } catch (AuthorizationException e) {
                    errorMessage = e.getMessage();
                    errorCode = -2;
                } catch (CommunicationException e) {
                    // Communication failures (-1) and other Xsi errors (-3) fall into the silent
                    // branch of showLookupResult.
                    errorMessage = e.getMessage();
                    errorCode = -1;
                } catch (XsiException e) {
                    errorMessage = e.getMessage();
                    errorCode = -3;
                }

                // Any run that sets no error counts as a success, including one where no call
                // matched.
                if (errorCode == 0) {
                    success = true;
                }

                return success;
            }

            /**
             * Shows the caller name, or an error toast when not authorized.
             */
            protected void showLookupResult(Boolean result) {

                if (result) {
                    Logger.e(logTag, "Updating the UI with Toast message");
                    showToast(callerName);
                } else {
                    // The visible message is built by XsiSessionManager from both the stored
                    // message and the code.
                    if (errorCode == -2){
                        Logger.e(logTag, "Error with No Auth");

                        Toast.makeText(context, XsiSessionManager.getErrorMessage(errorMessage, errorCode), Toast.LENGTH_LONG).show();
                    } else {
                        //Silently Ignore the ongoing request
                    }
                }
            }
        }
    }
}
