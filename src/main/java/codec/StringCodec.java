/*
 * A stateless static entry point that callers use to turn a stored string into its plain form, so
 * no instance is ever needed.
 */
package codec;

/**
 * Reads the strings that the app keeps hidden, such as the halves of the config address in Utils.
 * Its decoding is not part of this source, so it decodes nothing: every call throws, and
 * ConfigLoader.fetchConfig reports null to its callback.
 */
public class StringCodec {

	public static String decode(String hidden) {
		throw new UnsupportedOperationException("the hidden strings' decoding is not in this source");
	}
}
