package cde.com.chess4ever;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The engine service's interface, in AIDL style. Nothing in the app starts that service (the screens
 * run the engine binary themselves), so callers only ever hold null.
 */
public interface IChessEngineService extends IInterface {

	boolean startNewProcess(String processName) throws RemoteException;

	void writeLineToProcess(String line) throws RemoteException;

	String readLineFromProcess(int timeoutMillis) throws RemoteException;

	String getInfoFromEngineService(String request) throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements IChessEngineService {
		static final String DESCRIPTOR = "cde.com.chess4ever.IChessEngineService";

		/** The service behind a bound binder, or null. */
		public static IChessEngineService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IChessEngineService ? (IChessEngineService) local : null;
		}
	}
}
