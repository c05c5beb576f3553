package eu.chainfire.libdslr;

public interface CameraEventSink {
    public void onStatus(int statusMax);
    public void onPropertyChanged(int vendorCode, int property, int seconds);
    public void onMessage(int vendorCode, int messageId, String messageText);
}
