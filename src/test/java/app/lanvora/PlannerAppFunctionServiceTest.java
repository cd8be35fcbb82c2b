package app.lanvora;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.CancellationSignal;

import androidx.appfunctions.AppFunctionData;
import androidx.appfunctions.AppFunctionFunctionNotFoundException;
import androidx.appfunctions.AppFunctionService;
import androidx.appfunctions.ExecuteAppFunctionRequest;
import androidx.appfunctions.ExecuteAppFunctionResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** App functions called through PlannerAppFunctionService's binder, as the system calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlannerAppFunctionServiceTest {

    /** Binds the created service, executes one call and waits for its answer. */
    static ExecuteAppFunctionResponse execute(String functionId, AppFunctionData parameters)
            throws InterruptedException {
        AppFunctionService.Binder binder = (AppFunctionService.Binder) Robolectric
                .buildService(PlannerAppFunctionService.class).create().get()
                .onBind(new Intent("android.app.appfunctions.AppFunctionService"));
        AtomicReference<ExecuteAppFunctionResponse> answer = new AtomicReference<>();
        binder.executeAppFunction(new ExecuteAppFunctionRequest(functionId, parameters),
                new CancellationSignal(), answer::set);
        // The call runs on the main thread and, inside the function, on IO threads.
        for (int wait = 0; answer.get() == null && wait < 500; wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return answer.get();
    }

    @Test
    public void anUnknownFunctionAnswersNotFound() throws InterruptedException {
        String id = "app.lanvora.BasePlannerAppFunctionService#archive";
        ExecuteAppFunctionResponse.Error response = (ExecuteAppFunctionResponse.Error)
                execute(id, new AppFunctionData.Builder("").build());
        assertEquals(AppFunctionFunctionNotFoundException.class, response.getError().getClass());
        assertEquals(id + " is not available", response.getError().getMessage());
    }
}
