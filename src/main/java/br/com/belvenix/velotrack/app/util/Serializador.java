/*
 * Converts a single T or a List of T to and from byte arrays with standard Java object
 * serialization. Any I/O or class-resolution error returns null instead of throwing. Objects, and
 * list elements, must implement Serializable, or writing fails and the method returns null.
 */
package br.com.belvenix.velotrack.app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.List;

public class Serializador<T> {
	
	public byte[] serializarObjeto(T obj) {
		try
	    {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        ObjectOutput out = new ObjectOutputStream(bos);
	        out.writeObject(obj);
	        // Closing flushes the object stream's buffer into bos; reading the array before this
	        // could lose the tail.
	        out.close();
	     
	        return bos.toByteArray();
	    }
	    catch (IOException e)
	    {
	    	return null;
	    }
	}
	
	
	public byte[] serializarLista(List<T> objs) {
		try
	    {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        ObjectOutput out = new ObjectOutputStream(bos);
	        out.writeObject(objs);
	        out.close();
	     
	        return bos.toByteArray();
	    }
	    catch (IOException e)
	    {
	    	return null;
	    }
	}
	
	
	@SuppressWarnings("unchecked")
	public T deserializarObjeto(byte[] bBytes) {
		try {
		    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bBytes));
		    
		    Object o = ois.readObject();
		    ois.close();		    
		    
		    // The cast is unchecked, so bytes holding another type pass here and fail with
		    // ClassCastException only where the caller uses the result.
		    return (T) o;
		}
		catch (ClassNotFoundException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<T> deserializarLista(byte[] bBytes) {
		try {
		    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bBytes));
		    
		    List<T> o = (List<T>) ois.readObject();
		    ois.close();		    
		    
		    return o;
		}
		catch (ClassNotFoundException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
	}
	
}
