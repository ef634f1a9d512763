/*
 * Exposes the owning TagSetRegistry's tag sets, returning the registry's map as it is.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class TagSetProvider {
    final TagSetRegistry owner;

    public TagSetProvider(TagSetRegistry owner){
        this.owner = owner;
    }

    public Map<String,Set<String>> getTagSets(){
        return owner.getTagSets();
    }
}
