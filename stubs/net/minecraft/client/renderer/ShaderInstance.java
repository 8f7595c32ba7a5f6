// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance: a shader, known by its name.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
