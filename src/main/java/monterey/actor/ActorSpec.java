package monterey.actor;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * What a venue needs to create an actor: its type (for the factory), name, configuration and
 * whether it may be moved to another venue. The id is set before the actor is created.
 */
public class ActorSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActorMovability {
        MOVABLE,
        IMMOVABLE
    }

    private final String type;
    private final String name;
    private final String description;
    private final Map<String, Object> config;
    private final ActorMovability movability;
    /**
     * Not final: stays null until setId is called, which hasId reports.
     */
    private String id;

    public ActorSpec(String type, String name) {
        // Defaults to no description, an empty config and a movable actor.
        this(type, name, null, Collections.<String, Object>emptyMap(), ActorMovability.MOVABLE);
    }

    public ActorSpec(String type, String name, String description, Map<String, Object> config, ActorMovability movability) {
        // Only type and movability are required; name, description and config may be null.
        this.type = Preconditions.checkNotNull(type, "type");
        this.name = name;
        this.description = description;
        // The map is kept as given, not copied, so later changes by the caller show through.
        this.config = config;
        this.movability = Preconditions.checkNotNull(movability, "movability");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasId() {
        return id != null;
    }

    public String getType() {
        return type;
    }

    public ActorMovability getMovability() {
        return movability;
    }

    @Override
    public String toString() {
        return String.format("ActorSpec(id=%s,type=%s,name=%s,%s)", id, type, name, movability);
    }
}
