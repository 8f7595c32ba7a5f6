// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability: the key of one kind of capability
// an object may offer.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
