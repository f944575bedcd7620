package com.ralnevan.global.android.lang;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK error that can be thrown, passed between components through a Parcel, and sent over the
 * tunnel as an "ErrorFactory_delayed" call.
 */
@PublicAPI
public class Error extends Exception implements Parcelable, TunnelTransmittable {
    private static final long serialVersionUID = 8080274150881311178L;
    private int code;
    private String description;
    private String localizedDescription;
    /**
     * This field shadows Throwable's own cause. setCause keeps it serializable so that
     * writeToParcel can store it with writeSerializable.
     */
    private Throwable cause;

    public Error (){
        
    }
    
    /**
     * Creates an Error object using the given code and description.
     *
     * @param code The error code.
     * @param description The error description.
     */
    public Error(int code, String description) {
        this.code = code;
        this.description = description;
        // When no localized text is given, the plain description is used as the localized text.
        this.localizedDescription = description;
    }

    protected Error(int code, String description, Throwable cause) {
        this.code = code;
        this.description = description;
        this.localizedDescription = description;
        setCause(cause);
    }

    public Error(ErrorMap error) {
        this.code = error.getCode();
        this.description = error.getDescription();
        // This is null until ErrorMap.Init has run. getLocalizedDescription then falls back to the
        // description.
        this.localizedDescription = error.getLocalizedDescription();
    }

    public Error(ErrorMap error, Throwable cause) {
        this.code = error.getCode();
        this.description = error.getDescription();
        this.localizedDescription = error.getLocalizedDescription();
        setCause(cause);
    }

    /**
     * Get the error code.
     *
     * @return Error code
     */
    public int getCode() {
        return code;
    }

    /**
     * Set the error code.
     *
     * @param code Error code
     */
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        // Exception messages come from the description field, not from the super constructor,
        // which is never passed a message.
        return getDescription();
    }

    /**
     * Get the error description.
     *
     * @return Error description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the localized error description.
     *
     * @return Error localized description
     */
    public String getLocalizedDescription() {
        if (localizedDescription != null) {
            return localizedDescription;
        }
        return description;
    }

    /**
     * Set the localized error description.
     *
     * @param locDesc Error localized description
     */
    public void setLocalizedDescription(String locDesc) {
        localizedDescription = locDesc;
    }

    /**
     * Get the domain.
     *
     * @return AndroidNDK
     */
    public String getDomain() {
        return "AndroidNDK";
    }

    /**
     * Set the error description.
     *
     * @param description Error description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the cause.
     * 
     * @return The cause of this throwable or null if the cause is nonexistent or unknown.
     */
    @Override
    public Throwable getCause() {
        return cause;
    }

    /**
     * Sets the cause of this Error.
     * 
     * @param cause The cause of this Error or null if the cause is nonexistent or unknown.
     */
    public void setCause(Throwable cause) {
        // A cause that cannot be serialized is replaced by a surrogate that keeps only its message
        // and its chain of causes. A null cause also ends up wrapped, because the surrogate
        // constructor calls t.getMessage().
        if (SurrogateSerializableThrowable.isSerializable(cause)) {
            this.cause = cause;
        } else {
            this.cause = new SurrogateSerializableThrowable(cause);
        }
    }

    @Override
    public String toString() {
        return Integer.toString(getCode()) + ":" + getDescription();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order, and the Parcel constructor must read them back in
        // exactly that order.
        dest.writeInt(code);
        dest.writeString(description);
        dest.writeString(localizedDescription);
        dest.writeArray(getStackTrace());
        dest.writeSerializable(getCause());
    }

    public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
        public Error createFromParcel(Parcel in) {
            return new Error(in);
        }

        public Error[] newArray(int size) {
            return new Error[size];
        }
    };

    private Error(Parcel in) {
        code = in.readInt();
        description = in.readString();
        localizedDescription = in.readString();
        // The stack trace is read back using the system class loader, and each element is cast
        // back to StackTraceElement.
        Object[] elements = in.readArray(ClassLoader.getSystemClassLoader());
        StackTraceElement[] stackTrace = new StackTraceElement[elements.length];
        
        for (int i = 0; i < elements.length; ++i) {
            stackTrace[i] = (StackTraceElement) elements[i];
        }
        
        setStackTrace(stackTrace);
        
        setCause((Throwable)in.readSerializable());
    }

    /**
     * A JSONException is only printed. Any keys that were already put stay in the returned object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", getCode());
            json.put("description", getDescription());
            json.put("localizedDescription", getLocalizedDescription());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelJson.wrapDelayedFactory("Error", toJson());
    }

    public void updateWithJsonObjectFromTunnel(JSONObject json) {
        setCode(json.optInt("code"));
        setDescription(json.optString("description"));
        // A missing code becomes 0 and a missing description becomes "". The localized text falls
        // back to the description that was just set.
        setLocalizedDescription(json.optString("localizedDescription", description));
    }
    
}
