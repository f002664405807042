// One of the value types a Variant holds.
public final class Region {}
