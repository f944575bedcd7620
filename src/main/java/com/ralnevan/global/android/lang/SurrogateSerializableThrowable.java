/*
 * Stands in for a Throwable that Java serialization cannot write, so Error can keep a cause
 * through writeSerializable in writeToParcel. Error.setCause tests each cause with isSerializable
 * and wraps it here when the test fails; the wrapper keeps only the message and rebuilds the cause
 * chain.
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

@PublicAPI
public class SurrogateSerializableThrowable extends Throwable {
    private static final long serialVersionUID = 1L;

    protected SurrogateSerializableThrowable() {}
    
    /**
     * Each non-serializable link of the cause chain is wrapped recursively; t must not be null.
     */
    public SurrogateSerializableThrowable(Throwable t) {
        super(t.getMessage());
        Throwable originalCause = t.getCause();
        if (originalCause != null) {
            if (isSerializable(originalCause)) {
                initCause(originalCause);
            } else {
                initCause(new SurrogateSerializableThrowable(originalCause));
            }
        }
    }
    
    /**
     * Writes t into a throwaway in-memory stream; only NotSerializableException means false, and
     * other I/O failures become RuntimeException.
     */
    static boolean isSerializable(Throwable t) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out;
        try {
            out = new ObjectOutputStream(baos);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("ObjectOutputStream could not be created.", e);
        }
        
        try {
            out.writeObject(t);
        } catch (NotSerializableException notSerializable) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Throwable could not be tested if it is serializable.", e);
        }
        
        return true;
    }
}
