/*
 * Wraps the response handler of a location or beacon report and handles failures. It parses the
 * error code from the body. Code 901 marks the device as unregistered and clears the stored server
 * device id. Code -14 resends the event upstream over FCM, choosing the JSON builder by type, and
 * then hands the failure on to the wrapped handler. The three constructors fill only the fields
 * their report type needs. For any other code the wrapped handler is not called.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.google.FCMSender;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class UnauthorizedHandlerLocation extends UnauthorizedHandler {
    /**
     * location and locationId feed the location hit and exit builders; beacon feeds the iBeacon
     * ones.
     */
    private Location location;
    private String locationId;
    private String type;
    private BeaconData beacon;

    public UnauthorizedHandlerLocation(Context context, TextHttpResponseHandler handler, Location loc, String locationId, String type) {
        super(context, handler);
        this.location = loc;
        this.locationId = locationId;
        this.type = type;
    }

    public UnauthorizedHandlerLocation(Context context, TextHttpResponseHandler handler, BeaconData beacon, String type) {
        super(context, handler);
        this.beacon = beacon;
        this.type = type;
    }

    /**
     * This form leaves locationId and beacon null.
     */
    public UnauthorizedHandlerLocation(Context context, TextHttpResponseHandler handler, String type, Location loc) {
        super(context, handler);
        this.type = type;
        this.location = loc;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        //check if unauthorized
        int code = ResponseParser.parseCode(responseString);
        // Clearing the device id along with the registered flag makes the device register again to
        // get a new id.
        if (code == 901) {
            ConnectionManager.getInstance().setRegistered(false);
            Context context = contextHolder.get();
            if (context != null) {
                SharedPrefUtils.setServerDeviceId(context, "");
            }
        }

        if (code == -14) {
            FCMSender sender = new FCMSender();
            Context c = contextHolder.get();
            if (c == null) {
                // With no context this returns before the wrapped handler is told of the failure.
                return;
            }
            try {
                // type is dereferenced directly, so it must not be null here.
                if (type.equals("locationHit")) {
                    sender.sendUpstream(contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMLocationHit(c, locationId, location));
                } else if (type.equals("locationExit")) {
                    sender.sendUpstream(contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMLocationExit(c, locationId, location));
                }
                else if (type.equals("iBeaconHit")) {
                    sender.sendUpstream(contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMBeaconHit(c, beacon));
                } else if (type.equals("iBeaconExit")) {
                    sender.sendUpstream(contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMBeaconExit(c, beacon));
                } else if (type.equals("locationCheck")) {
                }
            } catch (UnsupportedEncodingException e) {
                // A builder error is only printed; the wrapped handler still gets the failure.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached for code -14 after any upstream resend, so the original caller still learns
            // that the HTTP request failed.
            handler.onFailure(statusCode, headers, responseString, throwable);
        }

    }
}
