package receiver;

// A screen that binds the service and talks to it through messengers.
public interface MessengerHost {
}
