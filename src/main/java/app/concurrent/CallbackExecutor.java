package app.concurrent;

import java.util.concurrent.Executor;

// The executor on which a layout listener wants its layouts delivered.
public interface CallbackExecutor extends Executor {
}
