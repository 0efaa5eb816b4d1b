// Stand-in for the device's telephony service behind TelephonyManager: a Robolectric shadow of
// TelephonyManager (Robolectric's own, so setCallState still reaches the listeners) whose hidden
// getITelephony() returns one object that is both ITelephony and the app's IServiceControl. Its
// IServiceControl calls go to TelephonyStandIn (it comes first, so its dial, which ITelephony also
// declares, goes there too); every other call gets an empty answer.
// Registered for every run in src/test/resources/robolectric.properties.
package stubs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.remote.control.service.IServiceControl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowTelephony extends ShadowTelephonyManager {

	private static final IServiceControl standIn = new TelephonyStandIn();

	private static final InvocationHandler handler = new InvocationHandler() {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == IServiceControl.class) {
				try {
					return method.invoke(standIn, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			switch (method.getName()) {
				case "equals":
					return args[0] == proxy;
				case "hashCode":
					return System.identityHashCode(proxy);
				case "toString":
					return "telephony stand-in";
				default:
					return emptyValue(method.getReturnType());
			}
		}
	};

	private static final Object service = Proxy.newProxyInstance(ShadowTelephony.class.getClassLoader(),
			new Class<?>[] {IServiceControl.class, ITelephony.class}, handler);

	@Implementation
	protected static ITelephony getITelephony() {
		return (ITelephony) service;
	}

	private static Object emptyValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		} else if (type == char.class) {
			return '\0';
		} else if (type == byte.class) {
			return (byte) 0;
		} else if (type == short.class) {
			return (short) 0;
		} else if (type == int.class) {
			return 0;
		} else if (type == long.class) {
			return 0L;
		} else if (type == float.class) {
			return 0f;
		} else if (type == double.class) {
			return 0d;
		}
		return null;
	}
}
