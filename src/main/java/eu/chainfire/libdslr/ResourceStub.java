package eu.chainfire.libdslr;

public final class ResourceStub {
}
