/*
 * Holds one repository's manifest details together with local state: a clone flag, a branch list
 * kept sorted on every add, and a tag-to-hash map filled in after construction. Sorting compares
 * names without regard to case, while equals and hashCode match names exactly, so "Core" and
 * "core" sort as equal yet are not equal objects.
 */
package com.microchip.harmonydownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Repository implements Comparable<Repository>
{
    public enum State
    {
        Remote,                     // Not downloaded locally, but defined globally.
        UpToDate,                   // Local copy is up to date.
        Stale,                      // Local copy is not up to date.
        Modified                    // Local copy has uncommitted changes.
    }
    
    public enum Protocol
    {
        SSH,
        HTTPS,
        File
    }
    
    private String                          name;
    private String                          description;
    private State                           state;
    private String                          url;
    private Integer                         port;                   // SSH Only
    private String                          path;
    private boolean                         required;
    
    private List<RepoManifest.License>      licenses;
    private List<String>                    dependencies;
    private List<String>                    branches;
    private Map<String, String>             tags;
    /**
     * Set to false in the constructor, so the unboxing in getClone never meets null.
     */
    private Boolean                         clone;
    private Protocol                        protocol;
            
    public Repository(
            String name, 
            String description, 
            String url, 
            Integer port, 
            String path, 
            boolean required, 
            List<RepoManifest.License> licenses, 
            List<String> dependencies, 
            Protocol protocol)
    {
        this.name = name;
        this.description = description;
        this.url = url;
        this.path = path;
        this.port = port;
        this.required = required;
        this.protocol = protocol;
        this.clone = false;
        // Every new repository starts as Remote, and no method in this class changes the state
        // afterwards.
        state = State.Remote;

        // Copying into a new list turns a null argument into an empty list, and later changes to
        // the caller's list do not reach this one.
        this.licenses = new ArrayList<>();
        if (licenses != null)
            this.licenses.addAll(licenses);

        this.dependencies = new ArrayList<>();
        if (dependencies != null)
            this.dependencies.addAll(dependencies);

        branches = new ArrayList<>();
        tags = new HashMap<>();
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getURL()
    {
        return url;
    }

    public State getState()
    {
        return state;
    }

    public boolean isRequired()
    {
        return required;
    }

    public Protocol getProtocol()
    {
        return protocol;
    }

    public Integer getPort()
    {
        return port;
    }

    public String getPath()
    {
        return path;
    }

    public boolean getClone()
    {
        return clone;
    }
    
    public void setClone(boolean b) 
    {
        clone = b;
    }
    
    public List<RepoManifest.License> getLicenses()
    {
        return licenses;
    }

    public List<String> getDependencies()
    {
        return dependencies;
    }
    
    /**
     * The list is re-sorted after each add, so it stays in natural String order: adding "main" and
     * then "dev" gives [dev, main]. Duplicate names are kept.
     */
    public void addBranch(String name)
    {
        branches.add(name);
        Collections.sort(branches);
    }
    
    /**
     * Returns the internal list itself, so items added through it skip the sort that addBranch
     * applies.
     */
    public List<String> getBranches()
    {
        return branches;
    }
    
    /**
     * Putting a tag name that is already present replaces its stored hash.
     */
    public void addTag(String tag, String hash)
    {
        tags.put(tag, hash);
    }
    
    public Map<String, String> getTags()
    {
        return tags;
    }

    @Override
    public int compareTo(Repository o) 
    {
        // Both names are lowercased first, so "Core" sorts after "bsp". The name must be non-null.
        return name.toLowerCase().compareTo(o.name.toLowerCase());
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Repository))
            return false;
        
        // The comparison is case-sensitive and needs a non-null name on this object.
        return name.equals(((Repository)o).name);
    }
            
    @Override
    public int hashCode() 
    {
        // Objects.hashCode returns 0 for a null name, so the result is then 97 * 7 = 679. Only the
        // name feeds the hash, which keeps it consistent with equals.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.name);
        return hash;
    }
}
