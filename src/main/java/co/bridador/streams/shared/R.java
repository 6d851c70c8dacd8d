package co.bridador.streams.shared;

public final class R {
	private R() {}
}
