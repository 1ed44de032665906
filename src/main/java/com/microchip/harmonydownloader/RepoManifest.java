/*
 * Maps a "Manifest" XML document, read through Simple XML annotations, into nested lists: each
 * repository list carries a base url, a clone path, an optional SSH port and its repository
 * entries. Each entry carries a name, an optional required flag, an optional description, and
 * optional Licenses and Dependencies wrapper elements. The parser creates each nested class with
 * its no-argument constructor and then sets only the fields present in the XML.
 */
package com.microchip.harmonydownloader;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false makes the parser skip elements and attributes that have no mapped field here.
 */
@Root (name = "Manifest", strict = false)
public class RepoManifest 
{
    // Inline means RepoList elements sit directly under Manifest, with no wrapping list element.
    @ElementList (entry = "RepoList", inline = true)
    public List<RepoList>    repoLists;

    public static class RepoList
    {
        @Attribute public String                url;            // URL for repositories defined in the list.
        @Attribute public String                path;           // Path for cloning the repositories in the repository list.
        @Attribute (required = false) public Integer     port;   // Optional port setting if using an SSH connection.
        @ElementList (entry = "Repo", inline = true)
        public List<Repo>                       repos;          // Repository entries. 
    }
    
    public static class Repo
    {
        @Attribute            
        public String                           name = "";
        /**
         * When the attribute is absent, the field keeps its initializer value of false.
         */
        @Attribute (required=false) 
        public Boolean                          required = false;
        
        @Element (name = "Description", required=false)
        public String                           description;
        /**
         * The initializers leave an empty list in place when a Licenses or Dependencies wrapper is
         * missing, so callers need no null check on these fields.
         */
        @Element (name = "Licenses", required=false)
        public LicenseList                      licenses = new LicenseList();
        @Element (name = "Dependencies", required=false)
        public DependencyList                   dependencies = new DependencyList();
    }
    
    public static class LicenseList
    {
        @ElementList (inline=true, entry="License")
        public List<License>                    licenses = new ArrayList<>();
    }
    
    // Both fields are package-private; the parser sets them by reflection from required name and
    // path attributes.
    public static class License
    {
        @Attribute
        String name;
        
        @Attribute
        String path;
    }
    
    public static class DependencyList
    {
        @ElementList (inline=true, entry="Dependency")
        public List<String>                      dependencies = new ArrayList<>();
    }
}
