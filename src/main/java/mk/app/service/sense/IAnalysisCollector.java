package mk.app.service.sense;

/**
 * Names of the app's own analytics events, their parameters and the user properties it notes.
 */
public interface IAnalysisCollector {

    interface Event {
        String LEAVE_APP = "leave_app";
        String SHUTDOWN_APP = "shutdown_app";
        String USE_FUNCTION = "use_function";
        String LEAVE_FUNCTION = "leave_function";
    }

    interface Param {
        String OCCUR_TIME = "occur_time";
        String FUNCTION_NAME = "function_name";
    }

    interface UserProfile {
        String LANGUAGE = "language";
        String MEDIA_AMOUNT = "media_amount";
        String PHONE_MODEL = "phone_model";
    }
}
