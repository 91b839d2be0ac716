/*
 * Mostly static helpers that share no state: float rounding and distance, a combinatorial
 * arrangement count built on an integer binomial, one-line wrappers that hand SWIG handles' native
 * pointers to SQLite JNI calls, text and byte conversion, argument checks, a TLS transport
 * builder, image loading, SWT error raising, and class and resource lookup across class loaders.
 * The instance side is profiling: recordStep goes through statsFor, which creates one
 * SQLiteProfiler per label in the queries map and reuses it afterwards.
 */
package com.almworks.sqlite4java;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.DatatypeConverter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.DND;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.store.DataStore;

public class SqliteApi
{
	public static int round(float val) {
		// Adding ±0.5 before the truncating cast rounds halves away from zero: 2.5 gives 3, -2.5
		// gives -3, 1.4 gives 1; NaN casts to 0 and values past int range saturate.
		return (int)(val + (val<0 ? -0.5f : 0.5f));
	}

	public static float distance(float x1, float y1, float x2, float y2)
	{
		float dx, dy;
		dx = x1-x2;
		dy = y1-y2;
		return (float)Math.sqrt(dx*dx + dy*dy);
	}
	public static float distance(int x1, int y1, int x2, int y2)
	{
		int dx, dy;
		dx = x1-x2;
		dy = y1-y2;
		// Squares are summed in int, so the result holds only while dx*dx + dy*dy fits in int, for
		// example differences up to 32767 on each axis.
		return (float)Math.sqrt(dx*dx + dy*dy);
	}
	/**
	 * An empty array returns 0. The last bin is never iterated; its count only enters through
	 * balls. Shifts by b1 wrap once there are more than 32 bins.
	 */
	public static int countArrangements(int[] _bins, int _minEmpty, boolean _touch)
	{
		int binCount = _bins.length;
		int balls = 0;
		for (int b : _bins) {
			balls += b;
		}
		int arr = 0;
		int freeBins = 0;
		// For each bin but the last, each value from 1 up to one below the bin's own count adds
		// the arrangements that match the earlier bins and take that smaller value here, less the
		// excluded ones.
		for (int b1 = 0; b1 < binCount - 1; ++b1) {
			// Bit b1 stays set until this bin's inner loop first runs, so at the adjacency check
			// freeBins is zero only from this bin's second value on, and only if every earlier bin
			// held at least 2.
			freeBins |= 1<<b1;
			int b1v = 1;
			// Base count example: balls 5, three bins, b1 0, b1v 1 gives binomial(3, 1) = 3, the
			// splits of the remaining 4 into two positive parts: 1+3, 2+2, 3+1.
			for (; b1v < _bins[b1]; ++b1v) {
				// count all configurations with that value
				int a = binomial(balls-b1v-1, binCount-b1-2);
				// disadjust adjacent
				if (_touch && freeBins == 0 && balls - b1v - (binCount - b1 - 1) >= (binCount - b1 - 1)) {
					// With r = binCount - b1 - 1 bins to the right, this removes binomial(balls -
					// b1v - r - 1, r - 1), and only when the leftover exceeds one ball per bin by
					// at least r.
					int n = balls-b1v-(binCount - b1);
					int k = binCount - b1 - 2;
					a -= binomial(n, k);
				}
				// disadjust spaced
				if (binCount - b1 - 1 > 1) {
					int diff = 0;
					// x runs from the most one right-hand bin can hold while the other r - 1 keep
					// one each, down to _minEmpty + 1; each step adds the splits of the rest over
					// those other bins, and the sum is then multiplied by r.
					for (int x = balls - b1v - (binCount - b1 - 2); x > _minEmpty; --x) {
						int n = balls - b1v - x - 1;
						int k = binCount - b1 - 3;
						diff += binomial(n, k);
					}
					diff *= binCount - 1 - b1;
					a -= diff;
				} else {
					// With one bin left its value is fixed, so one arrangement is dropped exactly
					// when the leftover balls - b1v exceeds _minEmpty.
					a -= balls - b1v > _minEmpty? 1 : 0;
				}
				arr += a;
				freeBins &= ~(1<<b1);
			}
			// b1v ends at the larger of 1 and _bins[b1], so a bin holding 0 still removes one ball
			// from the running total.
			balls -= b1v;
		}
		return arr;
	}

	private static int binomial(int n, int k)
	{
		// a is the smaller of k and n-k, b the larger
		int b, a;
		// For k outside 0..n no factor is multiplied and the result is 1.
		if(n-k > k) {
			a = k;
			b = n - k;
		} else {
			a = n - k;
			b = k;
		}
		// multiply n*(n-1)*...*(b+1), dividing by 1..a along the way
		int d = 1;
		int m = 1;
		// Example binomial(5, 2): a 2, b 3; x 5 gives m 5, x 4 gives 20 / 2 = 10. A product of i
		// consecutive integers is divisible by i!, so each division is exact; intermediates are
		// int, so large n overflows.
		for (int x = n; x>b; --x) {
			m *= x;
			if (d <= a) {
				m /= d;
				d += 1;
			}
		}
		while (d <= a) {
			m /= d;
			d += 1;
		}

		return m;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public int getLimit()
	{
		return limit;
	}

	public int getOffset()
	{
		return offset;
	}

	/**
	 * Calls with an equal label reach the same SQLiteProfiler, since statsFor reuses its map
	 * entry.
	 */
	void recordStep(boolean next, String label, long since, long clocks, int stepResult)
	{
		SQLiteProfiler stats = statsFor(label);
		// The profiler files the step under "step", "step:first"/"step:next" or "step:error(n)"
		stats.reportStep(next, label, since, clocks, stepResult);
	}



	private SQLiteProfiler statsFor(String label)
	{
		SQLiteProfiler stats = queries.get(label);
		// A profiler is created and stored the first time a label appears; a null label works too,
		// as HashMap accepts a null key.
		if (stats == null) {
			queries.put(label, stats = new SQLiteProfiler());
		}
		return stats;
	}

	private long elapsed = 0L;
	private int count, size, limit, offset;
	private Map<String, SQLiteProfiler> queries = new HashMap<String, SQLiteProfiler>();


	protected SqliteApi()
	{

	}

	/**
	 * Each wrapper passes the native pointer from getCPtr to the matching JNI function and returns
	 * its result unchanged; result codes are not turned into exceptions here.
	 */
	public static int close(SWIGTYPE_p_sqlite3 handle) {
		return _SQLiteSwiggedJNI.sqlite3_close(SWIGTYPE_p_sqlite3.getCPtr(handle));
	}
	
	public static int setExtendedResultCodes(SWIGTYPE_p_sqlite3 handle, int onoff) {
		return _SQLiteSwiggedJNI.sqlite3_extended_result_codes(SWIGTYPE_p_sqlite3.getCPtr(handle), onoff);		
	}
	
	public static String errorMessage(SWIGTYPE_p_sqlite3 handle) {
		return _SQLiteSwiggedJNI.sqlite3_errmsg(SWIGTYPE_p_sqlite3.getCPtr(handle));
	}

	/**
	 * Bind positions follow SQLite's parameter numbering, which starts at 1, while column reads
	 * take zero-based indexes.
	 */
	public static int bindInt(SWIGTYPE_p_sqlite3_stmt statement, int position, int value) {
		return _SQLiteSwiggedJNI.sqlite3_bind_int(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement), position, value);
	}

	public static int bindLong(SWIGTYPE_p_sqlite3_stmt statement, int position, long value) {
		return _SQLiteSwiggedJNI.sqlite3_bind_int64(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement), position, value);
	}

	public static int bindNull(SWIGTYPE_p_sqlite3_stmt statement, int position) {
		return _SQLiteSwiggedJNI.sqlite3_bind_null(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement), position);
	}

	public static int clearBindings(SWIGTYPE_p_sqlite3_stmt statement) {
		return _SQLiteSwiggedJNI.sqlite3_clear_bindings(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement));
	}

	public static int columnCount(SWIGTYPE_p_sqlite3_stmt statement) {
		return _SQLiteSwiggedJNI.sqlite3_column_count(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement));
	}

	public static int step(SWIGTYPE_p_sqlite3_stmt statement) {
		return _SQLiteSwiggedJNI.sqlite3_step(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement));
	}

	public static int columnInt(SWIGTYPE_p_sqlite3_stmt statement, int zeroBasedColumn) {
		return _SQLiteSwiggedJNI.sqlite3_column_int(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement), zeroBasedColumn);
	}

	public static int finalizeStatement(SWIGTYPE_p_sqlite3_stmt statement) {
		return _SQLiteSwiggedJNI.sqlite3_finalize(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement));
	}

	public static int reset(SWIGTYPE_p_sqlite3_stmt statement) {
		return _SQLiteSwiggedJNI.sqlite3_reset(SWIGTYPE_p_sqlite3_stmt.getCPtr(statement));
	}

	public static int closeBlob(SWIGTYPE_p_sqlite3_blob blob) {
		return _SQLiteSwiggedJNI.sqlite3_blob_close(SWIGTYPE_p_sqlite3_blob.getCPtr(blob));
	}
	
	/**
	 * Creates an HTTP transport whose PKIX trust manager is initialized from a preloaded key store
	 * @return transport instance
	 */
	public static NetHttpTransport createTrustedTransport() throws GeneralSecurityException, IOException {
		NetHttpTransport.Builder transportBuilder = new NetHttpTransport.Builder();
		KeyStore keyStore = GoogleUtils.getCertificateTrustStore();
		SSLContext sslContext = SSLContext.getInstance("TLS");
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
		trustManagerFactory.init(keyStore);
		// Server certificates are checked against the Google trust store loaded above; null key
		// managers mean no client certificate is sent.
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
		return transportBuilder.setSslSocketFactory(sslContext.getSocketFactory()).build();
	}
	
	public static <X extends Throwable> void throwIfInstanceOf(Throwable throwable, Class<X> declaredType) throws X {
	    // A null throwable or any other type falls through; a match is thrown typed as X, so it
	    // appears in the caller's throws clause.
	    if (throwable != null && declaredType.isInstance(throwable)) {
	      throw declaredType.cast(throwable);
	    }
	}
	  
    public static void rethrowUnchecked(Throwable t) {
      // Errors and runtime exceptions are thrown as they are; for a checked exception the method
      // returns normally and the caller must handle it.
      throwIfInstanceOf(t, Error.class);
      throwIfInstanceOf(t, RuntimeException.class);
    }
    
    public static byte[] toBytes(String text, String encoding) {
    	// Null maps to null, and an unknown encoding name becomes an IllegalStateException instead
    	// of a checked exception.
    	if (text == null) {
			return null;
		}
    	try {
			return text.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw encodingError(encoding, e);
		}
    }
	private static IllegalStateException encodingError(String encoding, UnsupportedEncodingException e) {
		return new IllegalStateException(encoding + ": " + e);
	}
	public static String fromBytes(byte[] bytes, String encoding) {
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, encoding);
		} catch (UnsupportedEncodingException e) {
			throw encodingError(encoding, e);
		}
	}
	public static void checkArgument(boolean fact, Object message) {
		if (!fact) {
			throw new IllegalArgumentException(String.valueOf(message));
		}		
	}  
	public static <T> T checkNotNull(T reference, Object message) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(message));
		}
		return reference;
	}
	public static String mapToString(DataStore<?> map) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append('{');
			boolean first = true;
			// Output looks like {a=1, b=2}, in the store's key order; an empty store gives {}, and
			// an IOException from the store is rethrown unchecked.
			for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
				String name = i.next();
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(name).append('=').append(map.get(name));
				
			}
			sb.append('}');
			return sb.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	public static BufferedImage readImage(URI iconURI) throws IOException {
		BufferedImage image;
		// The scheme comparison is case-sensitive, so only a lowercase data URI is decoded inline;
		// any other URI is read through its URL.
		if ("data".equals(iconURI.getScheme())) {
			String string = iconURI.toString();
			if (!string.startsWith("data:image/")) {
				throw new IOException("Unsupported data URI MIME type");
			}
			int index = string.indexOf("base64,");
			if (index < 0) {
				throw new IOException("Unsupported data URI encoding");
			}
			// Seven is the length of the marker, so in data:image/png;base64,XYZ the payload is
			// XYZ.
			String base64 = string.substring(index + 7);
			// Percent-escapes are undone first so that escaped base64 characters decode; a plain '+'
			// is base64's own and stays.
			base64 = URLDecoder.decode(base64.replace("+", "%2B"), "UTF-8");
			byte[] bytes = DatatypeConverter.parseBase64Binary(base64);
			// ImageIO.read gives null when no reader matches the bytes, and this branch returns
			// that null as it is.
			image = ImageIO.read(new ByteArrayInputStream(bytes));
		} else {
			try {
				image = ImageIO.read(iconURI.toURL());
			} catch (IllegalArgumentException e) {
				throw new IOException("Resource not found: " + iconURI, e);
			}
			if (image == null) {
				throw new IOException("Could not load " + iconURI);
			}
		}
		return image;
	}

	public static void throwSwtError(int err) {
		// Four drag-and-drop codes get their own message, with invalid data raised as SWTException
		// and the other three as SWTError; every other code goes to SWT.error.
		switch (err) {
			case DND.ERROR_CANNOT_INIT_DRAG:	throw new SWTError(err, "Cannot initialize Drag");
			case DND.ERROR_CANNOT_INIT_DROP:	throw new SWTError(err, "Cannot initialize Drop");
			case DND.ERROR_CANNOT_SET_CLIPBOARD:	throw new SWTError(err, "Cannot set data in clipboard");
			case DND.ERROR_INVALID_DATA:	throw new SWTException(err, "Data does not have correct format for type");
		}
		SWT.error(err);
	}

    public static void copyBytes(byte []source, int sourceOffset, byte[] target, int targetOffset, int length) {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    public static byte []toBytesDefault(String text) {
        try {
            // ISO-8859-1 maps each char to one byte, so chars above U+00FF become '?'.
            return text.getBytes(StandardCharsets.ISO_8859_1.name());
        } catch (Exception e) {
            // fall back to the platform charset
        }
        return text.getBytes();
    }
    public static URL findResource(Class c, String resourceName, boolean loadAll) {
        URL url = null;

        // Search order: the context loader and its parents, then c's loader and its parents, then
        // the system loader; the first URL found is returned.
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

        // first search for context
        while(url == null && contextLoader != null) {
            url = contextLoader.getResource(resourceName);
            contextLoader = (url == null) ? contextLoader.getParent() : null;
        }

        // second search for local loader
        ClassLoader classLoader = (c == null) ? null : c.getClassLoader();

        while(url == null && classLoader != null) {
            url = classLoader.getResource(resourceName);
            classLoader = (url == null) ? classLoader.getParent() : null;
        }

        // finally try the system class loader
        if(url == null) {
            url = ClassLoader.getSystemResource(resourceName);
        }

        return url;

    }
    public static Class loadClass(Class c, String className) throws ClassNotFoundException {
        // With loadAll false each loader is tried once, without climbing to its parents.
        return loadClassInternal(c, className, false);
    }
    public static Class loadClassInternal(Class c, String className, boolean loadAll) throws ClassNotFoundException {
        Class loadedClass = null;

        // try to load by context class loader
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // Only the first ClassNotFoundException is kept, and it is what the caller gets when every
        // attempt fails.
        ClassNotFoundException exception = null;

        while(loadedClass == null && contextLoader != null) {
            try {
                loadedClass = contextLoader.loadClass(className);
            } catch (ClassNotFoundException e) {
                if (exception==null)
                    exception = e;
            }
            contextLoader = (loadedClass == null && loadAll ) ? contextLoader.getParent() : null;
        }

        // trying local class if has one
        ClassLoader classLoader = (c == null) ? null : c.getClassLoader();
        while(loadedClass == null && classLoader != null) {
            try {
                loadedClass = classLoader.loadClass(className);
            } catch (ClassNotFoundException e) {
                if (exception==null)
                    exception = e;
            }
            classLoader = (loadedClass == null && loadAll) ? classLoader.getParent() : null;
        }

        if (loadedClass == null) {
            try {
                loadedClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                if (exception==null)
                    exception = e;
            }
        }

        // loadedClass is null here only if Class.forName threw, which recorded an exception, so
        // the thrown exception is never null.
        if (loadedClass == null)
            throw exception;

        return loadedClass;
    }
}
