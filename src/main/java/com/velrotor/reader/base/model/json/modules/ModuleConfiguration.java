package com.velrotor.reader.base.model.json.modules;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * A module of a page. It keeps the module's raw JSON, from which a module reads its own typed
 * configuration (a subclass, parsed by Gson without this class's adapter).
 */
@JsonAdapter(ModuleConfiguration.Reader.class)
public class ModuleConfiguration implements Serializable {
    private String type;
    private String title;
    private String json;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    static class Reader implements JsonDeserializer<ModuleConfiguration> {
        @Override
        public ModuleConfiguration deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            JsonObject object = element.getAsJsonObject();
            ModuleConfiguration module = new ModuleConfiguration();
            module.type = object.has("type") ? object.get("type").getAsString() : null;
            module.title = object.has("title") ? object.get("title").getAsString() : null;
            module.json = object.toString();
            return module;
        }
    }
}
