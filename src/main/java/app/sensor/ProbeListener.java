package app.sensor;

// What a TemperatureReader reports to.
public interface ProbeListener {
}
