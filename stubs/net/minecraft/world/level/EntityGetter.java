// Stand-in for the host's net.minecraft.world.level.EntityGetter: entity lookups on a level, over the level's
// entities that are not removed.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    /** The host's side: every entity in the level. */
    List<Entity> getAllEntities();

    /** getEntitiesOfClass(class, box, filter): those of the class whose box meets the box. */
    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : List.copyOf(getAllEntities())) {
            if (!e.m_213877_() && type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    public default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_6443_(type, box, filter);
    }

    /** getEntitiesOfClass(class, box): those alive and not spectators. */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> e.m_6084_() && !e.m_5833_());
    }

    /** getEntities(except, box, filter): any entity but except whose box meets the box. */
    default List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    /** players() */
    default List<? extends Player> m_6907_() {
        return getAllEntities().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    /** getPlayerByUUID(uuid): null when no player here has it. */
    @Nullable
    default Player m_46003_(java.util.UUID uuid) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /** getNearestPlayer(x, y, z, range, noCreative): the nearest living player within range (a negative range:
     * any distance), spectators left out. (Game modes are not kept here, so noCreative changes nothing.) */
    @Nullable
    default Player m_45924_(double x, double y, double z, double range, boolean noCreative) {
        Player nearest = null;
        double best = range < 0 ? Double.MAX_VALUE : range * range;
        for (Player p : m_6907_()) {
            double d = p.m_20275_(x, y, z);
            if (p.m_6084_() && !p.m_5833_() && d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    /** getNearestPlayer(entity, range) */
    @Nullable
    default Player m_45930_(Entity entity, double range) {
        return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), range, false);
    }
}
