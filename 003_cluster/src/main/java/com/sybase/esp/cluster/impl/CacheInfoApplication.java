/*
 * Holds one clustered application's descriptor (name, workspace, type, runtime id and a positional
 * list of instances) and moves it across the cluster as a Hazelcast DataSerializable, with each
 * Instance and each of its Affinity records writing itself inside the parent stream. Affinities
 * are added per instance through Instance.addAffinity, which stores instance subjects as raw text.
 * validateAffinities, through normalizeAffinities, then resolves those subjects to instance names
 * and positions, propagates strong instance links until nothing changes, drops redundant weak
 * affinities and rejects conflicting strong ones. An instance's position in m_instances is also
 * its index, so the list's order is the state that lookups, propagation and serialization all rely
 * on.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.nio.DataSerializable;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.CacheInfoApplication.Instance.Affinity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CacheInfoApplication implements DataSerializable {
    
    private static Logger LOGGER = Logger.getLogger(CacheInfoApplication.class);
    /**
     * Written as the first long of every stream, and readData throws IOException for any other
     * value, so writer and reader must agree on it.
     */
    private static final long serialVersionUID = 1L;
    private String m_name;
    private String m_workspace;
    private String m_type;
    private Id m_runtimeId;
    /**
     * Not written by writeData; besides the setter, addInstance sets it whenever an unnamed
     * instance is added after the first, which includes every instance after the first that
     * readData reads back.
     */
    private boolean m_multiInstanceEnabled;
    
    /**
     * An instance's position here is its index, because addInstance sets m_index from the list
     * size; nothing in this class removes or reorders entries, and deserialization can leave null
     * slots.
     */
    private List<Instance> m_instances = new ArrayList<Instance>();
    /**
     * Controller names that some instance's affinity requires to exist, filled by
     * Instance.addAffinity with each name once; shared by all instances of this application, null
     * until first needed and not serialized.
     */
    protected List<String> m_controllerMustExist;
    

    /**
     * Reads the layout writeData produces: version long, name, workspace, type, runtime id, then a
     * presence flag, a count, and a present-flag per instance followed by that instance's own
     * data.
     */
    public void readData(DataInput input) throws IOException {
        long serialVersionUID = input.readLong();
        
        if (serialVersionUID == 1L) {
            m_name = Utils.readUTF(input);
            m_workspace = Utils.readUTF(input);
            m_type = Utils.readUTF(input);
            m_runtimeId = Utils.readId(input);
            
            // An absent list leaves m_instances as it was (an empty list for a freshly constructed
            // object) rather than setting it to null.
            if (input.readBoolean() == false) {
                return;
            }
            
            // Replacing the list before reading keeps positions aligned: addInstance gives each
            // instance index = current size − 1 and a null slot still takes a position, so entries
            // [A, null, C] give C index 2.
            m_instances = new ArrayList<Instance>();
            int k = input.readInt();
            
            for (int i = 0; i < k; i++) {
                if (input.readBoolean() == true) {
                    // addInstance() assigns a placeholder name from the index and, for the second
                    // and later entries, sets m_multiInstanceEnabled; Instance.readData then
                    // overwrites the name with the stored one.
                    addInstance().readData(input);
                } else {
                    m_instances.add(null);
                }
            }
        } else {
            throw new IOException("Unknown serial version UID");
        }
    }

    /**
     * The count and per-entry flags let null slots survive the round trip, so the indexes the
     * reader derives from positions match the writer's.
     */
    public void writeData(DataOutput output) throws IOException {
        output.writeLong(serialVersionUID);
        Utils.writeUTF(output, m_name);
        Utils.writeUTF(output, m_workspace);
        Utils.writeUTF(output, m_type);
        Utils.writeId(output, m_runtimeId);
        
        // A null list is written as a single false flag, and readData then keeps whatever list it
        // already had.
        if (m_instances == null) {
            output.writeBoolean(false);
            return;
        }
        
        output.writeBoolean(true);
        output.writeInt(m_instances.size());
        
        for (Instance e : m_instances) {
            if (e != null) {
                output.writeBoolean(true);
                e.writeData(output);
            } else {
                output.writeBoolean(false);
            }
        }
    }
    
    /**
     * Rewrites every instance-type affinity subject, stored by addAffinity as raw text that may be
     * a name or a position, into the target's actual name and index, then rebuilds each list to
     * drop entries that have become equal. Example: instance 0 named "primary" with one affinity
     * to "0" and an otherwise identical one to "primary" ends with a single affinity (subject
     * "primary", index 0). Returns false at the first subject that cannot be found, leaving the
     * instances already processed rewritten.
     */
    private boolean fixupAffinities() {
        Iterator<Instance> iItr = m_instances.iterator();
        Instance i, j;

        while (iItr.hasNext() == true) {
            i = iItr.next();
            
            if (i.m_affinities == null) {
                continue;
            }
            
            Message._700136.trace(LOGGER);
            Iterator<Instance.Affinity> jItr = i.m_affinities.iterator();
            Instance.Affinity jAf;
            
            while (jItr.hasNext() == true) {
                jAf = jItr.next();
                
                // Controller affinities are not resolved against instances and keep their stored
                // subject and index.
                if (jAf.m_type != Affinity.TYPE_INSTANCE) {
                    continue;
                }
                
                // The lookup trims and lowercases the text and treats any numeric string as a
                // position, so a numeric subject is never matched as a name.
                j = getInstance(jAf.m_subject);
                
                if (j == null) {
                    Message._700137.debug(LOGGER);
                    return false;
                }
                
                jAf.m_subject = j.getName();
                jAf.m_subjectIndex = j.getIndex();
            }
            
            Message._700138.trace(LOGGER);
            // Only reached with a non-null m_affinities, which pruneAffinities(Instance) needs
            // because it iterates the old list directly.
            pruneAffinities(i);
        }
        
        return true;
    }
    
    
    /**
     * Repeats full passes over all instances until a pass adds nothing, so affinities inherited in
     * one pass flow on in the next: with A strong to B and B strong to C, A's affinities reach C
     * through B. Every addition goes through add(), which rejects equals() duplicates, so a pass
     * that finds only known affinities ends the loop. Targets are found by the index
     * fixupAffinities set, so that must run first. Always returns true.
     */
    private boolean propagateAffinities() {
        boolean modified = true;

        while (modified == true) {
            modified = false;
            Iterator<Instance> iItr = m_instances.iterator();
            Instance i;

            while (iItr.hasNext() == true) {
                i = iItr.next();
                
                if (i.m_affinities == null) {
                    continue;
                }
                
                Message._700139.trace(LOGGER);
               
                Iterator<Instance.Affinity> jItr = i.m_affinities.iterator();
                Instance.Affinity jAfA;
                Instance k;
                
                //
                // If i has a strong affinity with instance k then
                // i's other affinities are propagated on to k.
                //
                // If i's affinity with k is positive then k inherits
                // i's affinities with their charge. If it is negative then
                // only i's positive affinities are inherited, as negative.
                //
                while (jItr.hasNext() == true) {
                    jAfA = jItr.next();
                    Message._700140.trace(LOGGER,Integer.toString(i.getIndex()));
                    
                    // Only strong instance links propagate anything; weak links and controller
                    // affinities travel only as passengers of a strong link.
                    if ((jAfA.m_type != Affinity.TYPE_INSTANCE)
                            || (jAfA.m_strength != Affinity.STRENGTH_STRONG)) {
                        continue;
                    }
                    
                    // Looked up by the index resolved in fixupAffinities, not by name.
                    k = getInstance(jAfA.m_subjectIndex);
                    
                    Message._700141.trace(LOGGER,jAfA.toString(), Integer.toString(k.getIndex()));
                   

                    //
                    // Mirror the affinity so that k has the same
                    // strong affinity with i
                    //
                    Instance.Affinity tmp = k.new Affinity();
                    tmp.m_type = Affinity.TYPE_INSTANCE;
                    tmp.m_strength = Affinity.STRENGTH_STRONG;
                    tmp.m_charge = jAfA.m_charge;
                    tmp.m_subject = i.getName();
                    tmp.m_subjectIndex = i.getIndex();
                    
                    // The mirror makes strong links symmetric: on a later pass k's link back to i
                    // makes i inherit k's affinities as well.
                    if (k.add(tmp) == true) {
                        modified = true;
                    }
                    
                    Iterator<Instance.Affinity> kItr = i.m_affinities.iterator();
                    Instance.Affinity kAf;

                    //
                    // propagate all of i's other affinities to k
                    //
                    while (kItr.hasNext() == true) {
                        kAf = kItr.next();
                        
                        if (jAfA == kAf) {
                            //
                            // skip the affinity with k itself
                            //
                            continue;
                        }

                        tmp = k.new Affinity();
                        tmp.m_type = kAf.m_type;
                        tmp.m_strength = kAf.m_strength;

                        // Worked through: with a positive link to k, a weak negative affinity of i
                        // to controller c1 becomes a weak negative affinity of k to c1; with a
                        // negative link, i's strong positive affinity to c1 becomes a strong
                        // negative one for k, and i's negative affinities are skipped.
                        if (jAfA.m_charge == Affinity.CHARGE_POSITIVE) {
                            tmp.m_charge = kAf.m_charge;
                        } else if (kAf.m_charge == Affinity.CHARGE_POSITIVE) {
                            tmp.m_charge = Affinity.CHARGE_NEGATIVE;
                        } else {
                            //
                            // a negative affinity is not inherited
                            // through a negative link
                            //
                            continue;
                        }

                        if (kAf.m_type == Affinity.TYPE_INSTANCE) {
                            //
                            // instance affinities point back to i
                            //
                            tmp.m_subject = i.getName();
                            // So if i also has a weak negative affinity to instance m, k receives
                            // a weak negative affinity whose subject is i, not m.
                            tmp.m_subjectIndex = i.getIndex();
                        } else {
                            //
                            // same subject
                            //
                            tmp.m_subject = kAf.m_subject;
                            tmp.m_subjectIndex = kAf.m_subjectIndex;
                        }

                        if (k.add(tmp) == true) {
                            modified = true;
                        }
                    }
                }
            }
        }
        
        return true;
    }

    /**
     * Applies pruneAffinities(Instance) to each instance; each one's affinity list must be
     * non-null, since the per-instance version iterates it directly.
     */
    private void pruneAffinities() {
        if (m_instances == null) {
            return;
        }

        Iterator<Instance> iItr = m_instances.iterator();
        Instance i;

        while (iItr.hasNext() == true) {
            i = iItr.next();
            pruneAffinities(i);
        }
    }

    /**
     * Rebuilds one instance's list through add(), which skips null entries and any affinity equal
     * to one already kept, preserving first-occurrence order. The instance's m_affinities must be
     * non-null on entry; afterwards it stays null if every entry was null, because add() only
     * creates the list when it appends.
     */
    private void pruneAffinities(Instance i) {
        if (i == null) {
            return;
        }

        //
        // Rebuild the list through add() so that duplicates
        // and null entries are dropped
        //
        LinkedList<Affinity> tmp = i.m_affinities;
        // Clearing the field first makes add() start a fresh list while the old one is still being
        // iterated.
        i.m_affinities = null;
        Iterator<Instance.Affinity> iItr = tmp.iterator();

        while (iItr.hasNext() == true) {
            i.add(iItr.next());
        }
    }

    /**
     * Resolves the instance affinities, propagates strong instance affinities
     * and drops weak affinities that share their subject with a strong one.
     *
     *  @return false if an instance affinity names an unknown instance, true otherwise
     */
    public boolean normalizeAffinities() {
        List<Affinity> toRemove;
        if ( m_instances != null ) {
            // A false here leaves earlier instances' subjects resolved and nothing propagated.
            if (fixupAffinities() == false) {
                return false;
            }

            // Its result is ignored because it always returns true.
            propagateAffinities();

            // check the affinities of each instance
            for (Instance i : m_instances) {
                if (i.m_affinities != null) {
                    Message._700142.trace(LOGGER);
                    // Removals are collected and applied after the loop because removing from
                    // i.m_affinities while iterating it would throw
                    // ConcurrentModificationException.
                    toRemove = new LinkedList<Affinity>();

                    // collect the affinities to drop
                    for (Instance.Affinity af : i.m_affinities) {

                        // strong affinity, drop weak affinities of either charge with the same subject
                        if (af.m_strength == Affinity.STRENGTH_STRONG) {
                            // Example: a strong positive affinity to controller "c1" queues weak
                            // positive and weak negative "c1" affinities; removeAll then drops
                            // list entries equal to either, and the strong one stays.
                            Instance.Affinity twoWeakAps = i.new Affinity();
                            twoWeakAps.m_type = af.m_type;
                            twoWeakAps.m_strength = Affinity.STRENGTH_WEAK;
                            twoWeakAps.m_charge = Affinity.CHARGE_POSITIVE;
                            twoWeakAps.m_subject = af.m_subject;
                            twoWeakAps.m_subjectIndex = af.m_subjectIndex;
                            toRemove.add(twoWeakAps);

                            Instance.Affinity twoWeakAns = i.new Affinity();
                            twoWeakAns.m_type = af.m_type;
                            twoWeakAns.m_strength = Affinity.STRENGTH_WEAK;
                            twoWeakAns.m_charge = Affinity.CHARGE_NEGATIVE;
                            twoWeakAns.m_subject = af.m_subject;
                            twoWeakAns.m_subjectIndex = af.m_subjectIndex;
                            toRemove.add(twoWeakAns);
                        }
                        // drop this affinity together with its weak negative counterpart
                        else if (af.m_charge == 3
                                && af.m_strength == Affinity.STRENGTH_STRONG) {
                            Instance.Affinity weak3Neg = i.new Affinity();
                            weak3Neg.m_type = af.m_type;
                            weak3Neg.m_strength = Affinity.STRENGTH_WEAK;
                            weak3Neg.m_charge = Affinity.CHARGE_NEGATIVE;
                            weak3Neg.m_subject = af.m_subject;
                            weak3Neg.m_subjectIndex = af.m_subjectIndex;

                            if (i.m_affinities.contains(weak3Neg)) {
                                toRemove.add(af);
                                toRemove.add(weak3Neg);
                            }
                        }
                    }
                    
                    // remove the collected affinities
                    i.m_affinities.removeAll(toRemove);
                }
            }
        }
        // Returns true whenever fixupAffinities succeeded, including when there are no instances.
        return true;
    }

    /**
     * Normalizes the affinities and checks them for conflicts. A conflict is a
     * strong affinity whose opposite charge is also present, or two strong
     * positive affinities of the same type.
     *
     * @return true if valid, false otherwise (contains conflicts)
     */
    public boolean validateAffinities() {
        // Normalizing first changes the stored affinities (subjects resolved, strong links
        // propagated, redundant weak entries dropped), and they stay changed even when the
        // conflict checks below then fail.
        if (normalizeAffinities() == false) {
            return false;
        }
        if ( m_instances != null ) {
            Affinity tmp;
            for (Instance i : m_instances) {
                if (i.m_affinities != null) {
                    for (Instance.Affinity af : i.m_affinities) {
                        if (af.m_strength == Affinity.STRENGTH_STRONG) {
                            // generate the opposing affinity (e.g.  ep -> en affinity )
                            tmp = i.new Affinity();
                            tmp.m_type = af.m_type;
                            tmp.m_strength = Affinity.STRENGTH_STRONG;
                            tmp.m_subject = af.m_subject;
                            tmp.m_subjectIndex = af.m_subjectIndex;
                            // A strong negative affinity gets a strong positive opposite, so
                            // strong positive and strong negative affinities to the same subject
                            // conflict whichever is met first.
                            if (af.m_charge == Affinity.CHARGE_POSITIVE) {
                                tmp.m_charge = Affinity.CHARGE_NEGATIVE;
                            } else {
                                tmp.m_charge = Affinity.CHARGE_POSITIVE;
                            }

                            // check for exact opposite (conflict)
                            if (i.m_affinities.contains(tmp)) {
                                Message._700143.debug(LOGGER,af.toString(), tmp.toString());
                                return false;
                            }
                            else {
                                // a second strong positive affinity of the same type is a conflict
                                for (Instance.Affinity dupAf : i.m_affinities) {
                                    // Subjects are not compared: strong positive affinities to
                                    // controllers "c1" and "c2" on one instance conflict, while a
                                    // strong positive controller affinity beside a strong positive
                                    // instance affinity does not; af != dupAf is an identity check
                                    // that keeps af from matching itself.
                                    if ((af != dupAf) && (dupAf.m_strength == Affinity.STRENGTH_STRONG)
                                            && (dupAf.m_charge == Affinity.CHARGE_POSITIVE)
                                            && (af.m_charge == dupAf.m_charge)
                                            && (af.m_type == dupAf.m_type)) {
                                        Message._700144.debug(LOGGER,af.toString(),
                                                        dupAf.toString());
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Logs the affinities of every instance.
     */
    public void dumpAffinities() {
        if ( m_instances == null ) {
            return ;
        }

        for ( Instance i : m_instances ) {
            // Logged for each instance, including those without affinities, so the output has one
            // block per position.
            LOGGER.info( "***********************************" );
            if ( i.m_affinities == null ) {
                continue;
            }
            for ( Affinity af : i.m_affinities ) {
                LOGGER.info( "===================================" );
                LOGGER.info( "type     = " + af.m_type );
                LOGGER.info( "charge   = " + af.m_charge );
                LOGGER.info( "strength = " + af.m_strength );
                LOGGER.info( "subject  = " + af.m_subject );
            }
            LOGGER.info( "===================================" );
        }
        LOGGER.info( "***********************************" );
    }
    
    /**
     * Counts list positions, including null slots left by deserialization.
     */
    public int getInstanceCount() {
        
        if (m_instances != null) {
            return m_instances.size();
        } else {
            return 0;
        }
    }
    
    public Instance addInstance() {
        return addInstance(null);
    }
    
    /**
     * Returns the new instance, or null when the trimmed name exactly equals an existing name
     * (case-sensitive, unlike getInstance(String)). Example on an empty application: addInstance()
     * gives index 0 and name "0"; a second addInstance() gives index 1, name "1" and turns on
     * m_multiInstanceEnabled; addInstance("East") then gives index 2 named "East" without touching
     * the flag.
     */
    public Instance addInstance(String name) {
        
        if (m_instances == null) {
            m_instances = new ArrayList<Instance>();
        }

        // Remove whitespace
        name = Utils.trim(name);

        // Reject a duplicate name
        if (name != null) {
            for (Instance i : m_instances) {
                if (name.equals(i.m_name)) {
                    return null;
                }
            }
        }

        Instance i = new Instance();
        m_instances.add(i);

        // An unnamed instance beyond the first enables multi-instance
        if ((name == null) && (m_instances.size() > 1)) {
            m_multiInstanceEnabled = true;
        }

        // Use the list index as the instance index
        i.m_index = m_instances.size() - 1;

        // If no name is provided we use the instance's index
        if (name == null) {
            name = Integer.toString(i.m_index);
        }

        i.m_name = name;

        return i;
    }
    
    /**
     * Returns the instance at the zero-based index position.
     * 
     * @param index
     *            the zero-based index position of the instance
     * @return Instance or null
     */
    public Instance getInstance(int index) {
        
        if (m_instances == null) {
            return null;
        }
        
        Instance i = null;
        
        try {
            // Negative or too-large indexes make the list throw IndexOutOfBoundsException, which
            // is swallowed so they return null just like an empty slot.
            i = m_instances.get(index);
        } catch (Exception ex) {
            //ignore
        }
        
        return i;
    }
    
    /**
     * Searches for an instance using a string which can either be
     * a positional index or a name.
     *
     * @param name instance name
     * @return instance or null
     */
    public Instance getInstance(String name) {
        
        // names are compared in lower case
        name = Utils.toLowerCase(Utils.trim(name));


        // A null result from trimming and lowercasing returns null before either lookup is tried.
        if (name == null) {
            return null;
        }

        int index = -1;

        try {
            // Any text that parses as an int is taken as a position: "2" returns the instance at
            // index 2 and "-1" returns null, even if some instance is named "2".
            index = Integer.valueOf(name).intValue();
        } catch (NumberFormatException n) {
            // If it's not a number then it must be a name...
            for (Instance i : m_instances) {
                if (name.equalsIgnoreCase(i.m_name)) {
                    return i;
                }
            }

            return null;
        }
        
        Instance i = getInstance(index);
        
        if (i == null) {
            return null;
        }
        
        return i;
    }
    
    //
    //Getters/Setters
    //
    public void setName(String name) {
        m_name = name;
    }
    
    public String getName() {
        return m_name;
    }
    
    public void setWorkspace(String workspace) {
        m_workspace = workspace;
    }
    
    public String getWorkspace() {
        return m_workspace;
    }
    
    public void setType(String type) {
        m_type = type;
    }
    
    public String getType() {
        return m_type;
    }

    public Id getRuntimeId() {
        return m_runtimeId;
    }
    
    public void setRuntimeId(Id runtimeId) {
        m_runtimeId = runtimeId;
    }
    
    public boolean getMultiInstanceEnabled() {
        return m_multiInstanceEnabled;
    }
    
    public void setMultiInstanceEnabled(boolean enabled) {
        m_multiInstanceEnabled = enabled;
    }

    @Override
    public String toString() {
        return "CacheInfoApplication [name=" + m_name + ", workspace=" + m_workspace + ", type=" + m_type + ", affinityStrength=" + ", runtimeId=" + m_runtimeId + "]";
    }
    
    /**
     * Inner, non-static class: every Instance, and every Affinity built through one, belongs to a
     * single application, which getApplication returns and whose m_controllerMustExist addAffinity
     * fills. The index is not serialized; it comes from the instance's position when the parent
     * reads it back.
     */
    public class Instance {
        
        /**
         * Version 2 lacks the two controller-affinity strings a version 1 stream carried; readData
         * accepts both versions.
         */
        private static final long serialVersionUID = 2L;
        protected String m_name;
        /**
         * Position in the parent's m_instances, set by addInstance.
         */
        protected int m_index;
        protected String m_controllerAffinity;
        protected String m_controllerAffinityStrength;
        protected String m_controller;
        protected String m_requestedStatus;
        protected String m_currentStatus;
        protected Id m_id;
        protected boolean m_failoverEnabled;
        protected Long m_failuresInterval;
        protected Integer m_failuresPerInterval;
        protected LinkedList<Long> m_failures;
        /**
         * Kept free of equal duplicates when filled through add(); readData fills it directly, so
         * it holds whatever the stream holds, null entries included.
         */
        protected LinkedList<Affinity> m_affinities;

        

        /**
         * Field order must mirror writeData; in a version 1 stream the two strings after the name
         * are read and discarded so the remaining fields still line up.
         */
        public void readData(DataInput input) throws IOException {
            
            long serialVersionUID = input.readLong();
            
            if ((serialVersionUID != 2L) && (serialVersionUID != 1L)) {
                throw new IOException("Unknown serial version UID");
            }
            
            m_name = Utils.readUTF(input);
            
            if (serialVersionUID == 1L) {
                // throw away the controller affinity and strength
                Utils.readUTF(input);
                Utils.readUTF(input);
            }
            
            m_controller = Utils.readUTF(input);
            m_requestedStatus = Utils.readUTF(input);
            m_currentStatus = Utils.readUTF(input);
            m_id = Utils.readId(input);
            m_failoverEnabled = input.readBoolean();
            m_failuresInterval = Utils.readLong(input);
            m_failuresPerInterval = Utils.readInteger(input);
            m_failures = Utils.readLongList(input);
            
            // Without the affinity section the existing list is kept, which is null for a new
            // instance.
            if (input.readBoolean() == false) {
                return;
            }
            
            m_affinities = new LinkedList<Affinity>();
            int k = input.readInt();
            
            for (int i = 0; i < k; i++) {
                if (input.readBoolean() == true) {
                    Affinity a = new Affinity();
                    a.readData(input);
                    m_affinities.add(a);
                } else {
                    m_affinities.add(null);
                }
            }
        }

        
        /**
         * Always writes version 2, which is why the controller-affinity strings never appear; any
         * change here must be matched in readData.
         */
        public void writeData(DataOutput output) throws IOException {
            output.writeLong(serialVersionUID);
            Utils.writeUTF(output, m_name);
            Utils.writeUTF(output, m_controller);
            Utils.writeUTF(output, m_requestedStatus);
            Utils.writeUTF(output, m_currentStatus);
            Utils.writeId(output, m_id);
            output.writeBoolean(m_failoverEnabled);
            Utils.writeLong(output, m_failuresInterval);
            Utils.writeInteger(output, m_failuresPerInterval);
            Utils.writeLongList(output, m_failures);
            
            if (m_affinities == null) {
                output.writeBoolean(false);
                return;
            }
            
            output.writeBoolean(true);
            output.writeInt(m_affinities.size());
            
            for (Affinity e : m_affinities) {
                if (e != null) {
                    output.writeBoolean(true);
                    e.writeData(output);
                } else {
                    output.writeBoolean(false);
                }
            }
        }

        /**
         * Builds one affinity from the given properties, defaulting a missing strength to weak and
         * a missing charge to positive. Returns false, adding nothing, for a missing type or
         * subject, an unrecognized value or an invalid controller name; otherwise returns true,
         * even when add() found an equal affinity already present. Type, strength and charge are
         * matched case-sensitively, so "Strong" is rejected.
         */
        public boolean addAffinity(Map<String, Object> props) {
            String type = Utils.getStringValue(props, "affinity-type", true);
            // Lowercased here, so two properties differing only in the case of the subject produce
            // equal affinities.
            String subject = Utils.toLowerCase(Utils.getStringValue(
                    props,
                    "affinity-subject",
                    true));
            String strength = Utils.getStringValue(
                    props,
                    "affinity-strength",
                    true);
            String charge = Utils.getStringValue(
                    props,
                    "affinity-charge",
                    true);
            Boolean mustExist = Utils.getBooleanValue(
                    props,
                    "affinity-subject-must-exist");

            if (type == null) {
                Message._700145.debug(LOGGER);
                return false;
            }

            if (subject == null) {
                Message._700146.debug(LOGGER);
                return false;
            }

            Affinity a = new Affinity();
            // For instance affinities this is the raw text, a name or a numeric position, and the
            // subject index stays -1 until fixupAffinities resolves it.
            a.m_subject = subject;

            if (type.equals("controller") == true) {
                a.m_type = Affinity.TYPE_CONTROLLER;

                if (Utils.isValidName(subject) == false) {
                    Message._700147.debug(LOGGER);
                    return false;
                }
            } else if (type.equals("instance") == true) {
                a.m_type = Affinity.TYPE_INSTANCE;
            } else {
                Message._700148.debug(LOGGER,type);
                return false;
            }

            if (strength == null) {
                a.m_strength = Affinity.STRENGTH_WEAK;
            } else if (strength.equals("strong") == true) {
                a.m_strength = Affinity.STRENGTH_STRONG;
            } else if (strength.equals("weak") == true) {
                a.m_strength = Affinity.STRENGTH_WEAK;
            } else {
                Message._700149.debug(LOGGER,strength);
                return false;
            }

            if (charge == null) {
                a.m_charge = Affinity.CHARGE_POSITIVE;
            } else if (charge.equals("positive") == true) {
                a.m_charge = Affinity.CHARGE_POSITIVE;
            } else if (charge.equals("negative") == true) {
                a.m_charge = Affinity.CHARGE_NEGATIVE;
            } else {
                Message._700150.debug(LOGGER,charge);
                return false;
            }

            // The must-exist bookkeeping below runs even if add() rejected this affinity as a
            // duplicate.
            add(a);

            if ((mustExist != null) && (mustExist.booleanValue() == true)
                    && (a.getType() == Affinity.TYPE_CONTROLLER)) {
                // m_controllerMustExist belongs to the enclosing application, so required
                // controllers from every instance go into one list, each name once.
                if (m_controllerMustExist == null) {
                    m_controllerMustExist = new LinkedList<String>();
                }

                if (m_controllerMustExist.contains(a.m_subject) == false) {
                    m_controllerMustExist.add(a.m_subject);
                }
            }

            return true;
        }

        /**
         * Returns true only when the affinity was appended; null or an equals() duplicate returns
         * false, and propagateAffinities uses that result to decide whether another pass is
         * needed.
         */
        protected boolean add(Affinity affinity) {
            if (affinity == null) {
                return false;
            }

            if (m_affinities == null) {
                m_affinities = new LinkedList<Affinity>();
            }

            if (m_affinities.contains(affinity) == false) {
                m_affinities.add(affinity);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Filters by type, strength and charge, with Affinity.UNKNOWN in any argument matching
         * every value; getAffinities(TYPE_CONTROLLER, UNKNOWN, CHARGE_POSITIVE) returns strong and
         * weak positive controller affinities. Returns a new list, empty when nothing matches,
         * holding the instance's own Affinity objects, so changing an element changes the
         * instance.
         */
        public List<Affinity> getAffinities(int type,
                int strength,
                int charge) {
            List<Affinity> temp = new LinkedList<Affinity>();

            if (m_affinities == null) {
                return temp;
            }

            for (Affinity a : m_affinities) {
                if (((type == a.m_type) || (type == Affinity.UNKNOWN))
                        && ((strength == a.m_strength) || (strength == Affinity.UNKNOWN))
                        && ((charge == a.m_charge) || (charge == Affinity.UNKNOWN))) {
                    temp.add(a);
                }
            }

            return temp;
        }

        /**
         * Inner class of Instance, so it is built through an instance (k.new Affinity()); a
         * default one has every code UNKNOWN and subject index -1.
         */
        public class Affinity {
            
            /**
             * UNKNOWN is both the unset value for type, strength and charge and the wildcard in
             * getAffinities.
             */
            public static final int UNKNOWN = 0;
            public static final int TYPE_INSTANCE = 1;
            public static final int TYPE_CONTROLLER = 2;
            public static final int STRENGTH_STRONG = 1;
            public static final int STRENGTH_WEAK = 3;
            public static final int CHARGE_POSITIVE = 1;
            public static final int CHARGE_NEGATIVE = 2;
            private static final long serialVersionUID = 1L;
            protected int m_type;
            protected int m_charge;
            protected int m_strength;
            protected String m_subject;
            /**
             * -1 until fixupAffinities resolves an instance subject; controller affinities built
             * by addAffinity keep -1.
             */
            protected int m_subjectIndex;

            

            public Affinity() {
                m_type = UNKNOWN;
                m_charge = UNKNOWN;
                m_strength = UNKNOWN;
                m_subjectIndex = -1;
            }

            @Override
            public String toString() {
                String t, s, c;

                if (m_type == TYPE_INSTANCE) {
                    t = "instance";
                } else if (m_type == TYPE_CONTROLLER) {
                    t = "controller";
                } else {
                    t = "unknown";
                }

                if (m_strength == STRENGTH_STRONG) {
                    s = "strong";
                } else if (m_strength == STRENGTH_WEAK) {
                    s = "weak";
                } else {
                    s = "unknown";
                }

                if (m_charge == CHARGE_POSITIVE) {
                    c = "positive";
                } else if (m_charge == CHARGE_NEGATIVE) {
                    c = "negative";
                } else {
                    c = "unknown";
                }

                return "Affinity [type=" + t + ", strength=" + s + ", charge="
                        + c + ", subject=" + m_subject + ", index="
                        + m_subjectIndex + "]";
            }

            
            /**
             * Reads type, charge, strength, index and then subject, the order writeData uses;
             * there are no per-field flags, so that order is the whole format.
             */
            public void readData(DataInput input) throws IOException {
                long serialVersionUID = input.readLong();
                
                if (serialVersionUID != 1L) {
                    throw new IOException("Unknown serial version UID");
                }
                
                this.m_type = input.readInt();
                this.m_charge = input.readInt();
                this.m_strength = input.readInt();
                this.m_subjectIndex = input.readInt();
                this.m_subject = Utils.readUTF(input);
            }

            public void writeData(DataOutput output) throws IOException {
                output.writeLong(serialVersionUID);
                output.writeInt(this.m_type);
                output.writeInt(this.m_charge);
                output.writeInt(this.m_strength);
                output.writeInt(this.m_subjectIndex);
                Utils.writeUTF(output, this.m_subject);
            }

            // Check equality based on the following attributes:
            // <ul>
            // <li>Type, Strength, Charge, Subject Index and Subject name.</li>
            // </ul>
            //
            // @see java.lang.Object#equals(java.lang.Object)
            @Override
            public boolean equals(Object obj) {
                if (obj == null) {
                    return false;
                }

                if (!(obj instanceof Affinity)) {
                    return false;
                }

                Affinity a = (Affinity) obj;

                // An instance affinity before and after fixupAffinities (index -1 versus resolved)
                // is therefore unequal; add(), contains() and removeAll() in this class all depend
                // on this comparison.
                if ((m_type == a.m_type) && (m_charge == a.m_charge)
                        && (m_strength == a.m_strength)
                        && (m_subjectIndex == a.m_subjectIndex)
                        && (m_subject.equals(a.m_subject))) {
                    return true;
                } else {
                    return false;
                }
            }

            public int getType() {
                return m_type;
            }

            public int getStrength() {
                return m_strength;
            }

            public int getCharge() {
                return m_charge;
            }

            public int getSubjectIndex() {
                return m_subjectIndex;
            }

            public String getSubject() {
                return m_subject;
            }

            public String getTypeAsString() {
                if (m_type == TYPE_INSTANCE) {
                    return "instance";
                } else if (m_type == TYPE_CONTROLLER) {
                    return "controller";
                } else {
                    return "unknown";
                }
            }

            public String getStrengthAsString() {
                if (m_strength == STRENGTH_STRONG) {
                    return "strong";
                } else if (m_strength == STRENGTH_WEAK) {
                    return "weak";
                } else {
                    return "unknown";
                }
            }

            public String getChargeAsString() {
                if (m_charge == CHARGE_POSITIVE) {
                    return "positive";
                } else if (m_charge == CHARGE_NEGATIVE) {
                    return "negative";
                } else {
                    return "unknown";
                }
            }
        }
        
        
        //Getters/Setters
        
        public CacheInfoApplication getApplication() {
            return CacheInfoApplication.this;
        }
        
        public int getIndex() {
            return m_index;
        }
        
        /**
         * Replaces the name without the duplicate check addInstance applies, and always returns
         * true.
         */
        public boolean setName(String name) {
            m_name = name;
            
            return true;
            
        }
        
        public String getName() {
            return m_name;
        }
        
        public void setController(String controller) {
            m_controller = controller;
        }
        
        public String getController() {
            return m_controller;
        }
        
        public void setRequestedStatus(String requestedStatus) {
            m_requestedStatus = requestedStatus;
        }
        
        public String getRequestedStatus() {
            return m_requestedStatus;
        }
        
        public void setCurrentStatus(String currentStatus) {
            m_currentStatus = currentStatus;
        }
        
        public String getCurrentStatus() {
            return m_currentStatus;
        }
        
        public Id getId() {
            return m_id;
        }
        
        public void setId(Id id) {
            m_id = id;
        }
        
        public boolean getFailoverEnabled() {
            return m_failoverEnabled;
        }
        
        public void setFailoverEnabled(boolean failoverEnabled) {
            m_failoverEnabled = failoverEnabled;
        }
        
        public Long getFailuresInterval() {
            return m_failuresInterval;
        }
        
        public void setFailuresInterval(Long failuresInterval) {
            m_failuresInterval = failuresInterval;
        }
        
        public Integer getFailuresPerInterval() {
            return m_failuresPerInterval;
        }
        
        public void setFailuresPerInterval(Integer failuresPerInterval) {
            m_failuresPerInterval = failuresPerInterval;
        }
        
        public LinkedList<Long> getFailures() {
            return m_failures;
        }
        
        public void setFailures(LinkedList<Long> failures) {
            m_failures = failures;
        }
        
    }

    
    
    
}
