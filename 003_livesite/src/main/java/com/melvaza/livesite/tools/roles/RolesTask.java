/*
 * Ant task that brings the roles described by XML files in its nested filesets into line with the
 * role manager of a content server client. execute initialises LiveSiteContext from the configured
 * directory and passes its client to updateRoles. updateRoles reads the server's roles, parses
 * every included file into a Role and matches each one by display name against the server role
 * names. In install mode, the default, matched roles gain missing operations and unmatched roles
 * are created. With install set to false, matched roles are deleted or stripped of the listed
 * operations, and unmatched roles are skipped.
 */
package com.melvaza.livesite.tools.roles;

import com.melvaza.cssdk.access.CSOperation;
import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSRoleManager;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class RolesTask extends Task{
	private String mConfigDir;

	private boolean mIsInstall = true;
	private List<FileSet> mRoleFiles = new ArrayList<FileSet>();
	

	public String getConfigDir() {
		return mConfigDir;
	}

	public void setConfigDir(String configDir) {
		mConfigDir = configDir;
	}
	public void setInstall(boolean install){
		mIsInstall = install;
	}
	/**
	 * Ant calls this once for each nested fileset; every file the filesets include is parsed as a
	 * role.
	 */
	public void addFileset(FileSet roles){
		mRoleFiles.add(roles);
	}

	/**
	 * A BuildException is rethrown unchanged after its stack trace is printed. Any other failure,
	 * including an IllegalArgumentException from a malformed role file, is wrapped in a new
	 * BuildException so that the build fails.
	 */
	public void execute() throws BuildException {
	    try {
		LiveSiteContext.init(getConfigDir(), true);
	    LiveSiteContext context = LiveSiteContext.getInstance();
	    
	    updateRoles(context.getCSClient());
	    
	    
	    }
	    catch(BuildException e){
	        e.printStackTrace();
	        throw e;
	    }
	    catch(Exception e){
	        e.printStackTrace();
	        throw new BuildException("Error updating roles", e);
	    }
	    
	}
	private void updateRoles(CSClient client) throws CSException {
	    CSRoleManager rmgr = client.getRoleManager();
	    CSRole[] sr = rmgr.getAllRoles();
	    // Server roles are keyed by name, and file roles are looked up by display name rather than
	    // id, so a file whose display-name differs from the server name is treated as a new role.
	    Map<String,CSRole> sysRoles = new HashMap<String, CSRole>(sr.length);
	    for(int i=0;i<sr.length;i++){
	        sysRoles.put(sr[i].getName(), sr[i]);
	    }
	    
	    // All files are parsed before any role is changed, so one bad file ends the run with
	    // nothing modified.
	    Set<Role> roles = getRoles();
	    if(roles.size()==0){
	        log("Warning! no roles files to process please verify the location for the roles files");
	    }
	    for(Role role : roles){
	        if(mIsInstall){
		        if(sysRoles.containsKey(role.getDisplayName())){//we have a role existing update
		            log("updating: "+ role.getDisplayName());
		            updateRole(client,sysRoles.get(role.getDisplayName()),role);
		        }
		        else{
		            log("inserting: "+ role.getDisplayName());
		            insertRole(client,rmgr,role);
		        }
		    }
		    else{
		        if(sysRoles.containsKey(role.getDisplayName())){//we have a role existing, clean it
		            log("cleaning: "+ role.getDisplayName());
		            clearRole(client,sysRoles.get(role.getDisplayName()),role);
		        }
		        else{
		            log("skipping role allready removed: "+ role.getDisplayName());
		        }
		    }
	    }
	    
	}

    private Set<Role> getRoles() {
        // Role does not override equals or hashCode, so the set holds one entry per file even when
        // two files share an id, and it gives no fixed processing order.
        Set<Role> s = new HashSet<Role>();
        
        Iterator i = mRoleFiles.iterator();
        while(i.hasNext()){
            FileSet fs = (FileSet)i.next();
            DirectoryScanner ds = fs.getDirectoryScanner(getProject());
            String [] dsFiles = ds.getIncludedFiles();
            
            for(int j=0;j<dsFiles.length;j++){
                s.add(new Role(new File(ds.getBasedir(),dsFiles[j])));
            } 
        }
        return s;
    }
    
    
    
    /**
     * Adds only the file's operations that the server role lacks, in a single addOperations call,
     * and leaves other server operations in place. For example, file operations {a,b,c} against
     * server operations {a} add b and c; if all are present, nothing is sent.
     */
    private void updateRole(CSClient client,CSRole sysRole, Role role) throws CSException{
        Set<String> sysOps = getOperations(sysRole);
        List<CSOperation> newOps = new ArrayList<CSOperation>();
        // cycle through designed operations
        for(String opId : role.getOperations()){
            CSOperation op = client.getOperation(opId, true);
            if(op==null){
                log("unknown operation " + opId);
                continue;
            }
	        // if not on system enable
	        if(!sysOps.contains(opId)){
	            log("adding operation " + opId + " to " + sysRole.getName());
	            newOps.add(op);
	        }
	        else{
	            log("skipping operation " + opId + " exists on " + sysRole.getName());
	        }
        }
	    if(newOps.size()>0){
	        sysRole.addOperations(newOps.toArray(new CSOperation[newOps.size()]));
	    }
	    
    }
    
    /**
     * A role whose file says livesite-role="yes" is deleted from the server entirely. Otherwise
     * only the file's operations that the server role holds are removed in one call, and the
     * role's other operations stay.
     */
    private void clearRole(CSClient client,CSRole sysRole, Role role) throws CSException{
         if(role.isLivesiteRole()){
            log("removing livesite role " + sysRole.getName());
            sysRole.delete();
         }
         else{
            Set<String> sysOps = getOperations(sysRole);
	        List<CSOperation> newOps = new ArrayList<CSOperation>();
	        // cycle through designed operations
	        for(String opId : role.getOperations()){
	            CSOperation op = client.getOperation(opId, true);
	            if(op==null){
	                log("unknown operation " + opId);
	                continue;
	            }
		        // if on system remove
		        if(sysOps.contains(opId)){
		            log("removing operation " + opId + " to " + sysRole.getName());
		            newOps.add(op);
		        }
		        else{
		            log("skipping operation " + opId + " does not exists on " + sysRole.getName());
		        }
	        }
		    if(newOps.size()>0){
		        sysRole.removeOperations(newOps.toArray(new CSOperation[newOps.size()]));
		    }
         }
        
    }
    /**
     * Operation ids that cannot be resolved are left out instead of failing the insert. A failure
     * from createRole is logged together with the role's toString, and the remaining roles are
     * still processed.
     */
    private void insertRole(CSClient client,CSRoleManager roleManager, Role role) throws CSException{
        List<CSOperation> ops = new ArrayList<CSOperation>();
        // cycle through designed operations
        for(String opId : role.getOperations()){
            CSOperation op = client.getOperation(opId, true);
            if(op==null){
                log("unknown operation " + opId);
                continue;
            }
            ops.add(op);
        }
	    try {
	        roleManager.createRole( role.getId(), role.getDisplayName(),
		            role.getDescription(),
		            role.isWorkFlowOveride(),
		            role.isWorkAreaOverride(),
		            role.getLockingModel(),
		            ops.toArray(new CSOperation[ops.size()]),
		            new CSRole[] {});
	    }
	    catch (Exception e){
	        log("unable to create role " + role);
	        e.printStackTrace();
	    }
    }

    
    /**
     * updateRole and clearRole compare these names with the operation ids from the role files. A
     * CSException becomes a BuildException, which execute rethrows as it is.
     */
    private Set<String> getOperations(CSRole role) {
 	   try {            
 		   CSOperation[] operations = role.getOperations();
            Set<String> ops = new TreeSet<String>();
            
            for (int cnt = 0; cnt < operations.length; cnt++) {
                ops.add(operations[cnt].getName());
            }
            
            return ops;
 	   } catch (CSException e) {
 		   throw new BuildException("Failed to get operations",e);
 	   }
	}
    

	
	
}
