package cde.com.chess4ever;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The engine service the analysis screens can bind to (their initEngineService; nothing calls it,
 * so this service is never bound): it runs an engine process and passes UCI lines to and from it.
 */
public interface IChessEngineService extends IInterface {

	/** Starts the named engine process; true when it runs. */
	boolean startNewProcess(String processName) throws RemoteException;

	void writeLineToProcess(String line) throws RemoteException;

	/** The next line the engine wrote, waiting at most timeoutMillis. */
	String readLineFromProcess(int timeoutMillis) throws RemoteException;

	String getInfoFromEngineService(String infoName) throws RemoteException;

	public static abstract class Stub extends Binder implements IChessEngineService {

		private static final String DESCRIPTOR = "cde.com.chess4ever.IChessEngineService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind a binder from the same process, or null. */
		public static IChessEngineService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			return (IChessEngineService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
