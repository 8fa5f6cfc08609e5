/*
 * Exercises a database-backed policy manager by granting permissions to a test user, either
 * directly or through a role, and then asking the manager whether that user holds each permission
 * in a fixed set of probes. The expected answer for every probe comes from an in-memory model,
 * hasPermissionExpected. The model matches privileges and privilege types as bit masks and
 * compares resource names as workspace/project/stream path prefixes. setUpBeforeClass must run
 * first, because it fills the shared probe and grant lists and creates the shared
 * PolicyDatabaseManager. Each test loop assumes the user holds nothing before a grant, so every
 * grant is revoked before the next one.
 */
package com.sybase.esp.cluster.test.junit;

import com.sybase.esp.cluster.impl.CacheInfoSession;
import com.sybase.esp.cluster.impl.DatabaseConnection;
import com.sybase.esp.cluster.impl.PolicyDatabaseManager;
import com.sybase.esp.cluster.impl.PolicyException;
import com.sybase.esp.cluster.policy.Permission;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import com.sybase.esp.cluster.policy.ResourceType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * All fixtures live in static fields, so every test method and main share the same lists and the
 * same manager within one run.
 */
public class TestPolicyManager {

	/**
	 * Connection settings handed to DatabaseConnection.Factory when the manager is built; a
	 * database server must be reachable at this JDBC address with these credentials before any
	 * test can pass.
	 */
	private static final String s_url = "jdbc:sybase:Tds:localhost:49152";
	private static final String s_user = "DBA";
	private static final String s_password = "sql";

	/**
	 * Lower-case names passed to the string constructor of Permission for the privilege, the
	 * privilege type and the resource type. ALL appears only as a resource type in the granted
	 * list, and every such grant has a null resource.
	 */
	private static final String ALL = "all";
	private static final String ADMIN = "admin";
	private static final String ADD = "add";
	private static final String REMOVE = "remove";
	private static final String START = "start";
	private static final String STOP = "stop";
	private static final String CONTROL = "control";
	private static final String READ = "read";
	private static final String WRITE = "write";
	private static final String VIEW = "view";
	private static final String SYSTEM = "system";
	private static final String POLICY = "policy";
	private static final String RSA = "rsa";
	private static final String CLUSTER = "cluster";
	private static final String NODE = "node";
	private static final String DATASERVICE = "dataservice";
	/**
	 * Used only in the dataservice grants, as a resource type with a null resource; the model's
	 * Globalspace case lets such a grant cover only one-segment dataservice names like "d1".
	 */
	private static final String GLOBALPACE = "globalspace";
	private static final String WORKSPACE = "workspace";
	private static final String APPLICATION = "application";
	private static final String PROJECT = "project";
	private static final String ADAPTER = "adapter";
	private static final String STREAM = "stream";

	/**
	 * Shared manager, null until setUpBeforeClass runs; every grant, revoke, role and
	 * hasPermission call in the tests goes through it.
	 */
	private static PolicyDatabaseManager PM;
	/**
	 * A TreeMap keeps its entries in ascending key order, which is the order in which
	 * test_has_permission grants and revokes them.
	 */
	private static Map<Integer, Permission> s_permissions = new TreeMap<Integer, Permission>();
	/**
	 * Probe permissions asked of the manager after every grant and revoke. Each one names a
	 * concrete resource, except the cluster probes, which carry a null resource;
	 * hasPermissionExpected throws for a null resource of any other type.
	 */
	private static List<Permission> s_checkedPermissions = new LinkedList<Permission>();
	/**
	 * Permissions granted one at a time. For each privilege and privilege type they cover the
	 * exact resource, the enclosing project, application and workspace, and a null resource under
	 * each broader resource type, so the model's coverage rules are all reached.
	 */
	private static List<Permission> s_grantedPermissions = new LinkedList<Permission>();

	/**
	 * Builds both lists into LinkedLists, whose insertion order fixes the order in which the tests
	 * grant and probe. It then prints their sizes and creates the manager over a
	 * DatabaseConnection.Factory built from the settings above.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Stream probes: four privileges times eight streams, 32 in all. Each resource has exactly
		// three slash-separated segments, workspace/project/stream, which is what the Stream case
		// of hasPermissionExpected requires before it throws.
		s_checkedPermissions.add(new Permission(READ, STREAM, "w1/p1/s1", STREAM));
		s_checkedPermissions.add(new Permission(READ, STREAM, "w1/p1/s2", STREAM));
		s_checkedPermissions.add(new Permission(READ, STREAM, "w1/p2/s1", STREAM));
		s_checkedPermissions.add(new Permission(READ, STREAM, "w1/p2/s2", STREAM));
		s_checkedPermissions.add(new Permission(READ, STREAM, "w2/p1/s1", STREAM));
		s_checkedPermissions.add(new Permission(READ, STREAM, "w2/p1/s2", STREAM));
		s_checkedPermissions.add(new Permission(READ, STREAM, "w2/p2/s1", STREAM));
		s_checkedPermissions.add(new Permission(READ, STREAM, "w2/p2/s2", STREAM));
	
		s_checkedPermissions.add(new Permission(WRITE, STREAM, "w1/p1/s1", STREAM));
		s_checkedPermissions.add(new Permission(WRITE, STREAM, "w1/p1/s2", STREAM));
		s_checkedPermissions.add(new Permission(WRITE, STREAM, "w1/p2/s1", STREAM));
		s_checkedPermissions.add(new Permission(WRITE, STREAM, "w1/p2/s2", STREAM));
		s_checkedPermissions.add(new Permission(WRITE, STREAM, "w2/p1/s1", STREAM));
		s_checkedPermissions.add(new Permission(WRITE, STREAM, "w2/p1/s2", STREAM));
		s_checkedPermissions.add(new Permission(WRITE, STREAM, "w2/p2/s1", STREAM));
		s_checkedPermissions.add(new Permission(WRITE, STREAM, "w2/p2/s2", STREAM));
	
		s_checkedPermissions.add(new Permission(CONTROL, STREAM, "w1/p1/s1", STREAM));
		s_checkedPermissions.add(new Permission(CONTROL, STREAM, "w1/p1/s2", STREAM));
		s_checkedPermissions.add(new Permission(CONTROL, STREAM, "w1/p2/s1", STREAM));
		s_checkedPermissions.add(new Permission(CONTROL, STREAM, "w1/p2/s2", STREAM));
		s_checkedPermissions.add(new Permission(CONTROL, STREAM, "w2/p1/s1", STREAM));
		s_checkedPermissions.add(new Permission(CONTROL, STREAM, "w2/p1/s2", STREAM));
		s_checkedPermissions.add(new Permission(CONTROL, STREAM, "w2/p2/s1", STREAM));
		s_checkedPermissions.add(new Permission(CONTROL, STREAM, "w2/p2/s2", STREAM));
	
		s_checkedPermissions.add(new Permission(VIEW, STREAM, "w1/p1/s1", STREAM));
		s_checkedPermissions.add(new Permission(VIEW, STREAM, "w1/p1/s2", STREAM));
		s_checkedPermissions.add(new Permission(VIEW, STREAM, "w1/p2/s1", STREAM));
		s_checkedPermissions.add(new Permission(VIEW, STREAM, "w1/p2/s2", STREAM));
		s_checkedPermissions.add(new Permission(VIEW, STREAM, "w2/p1/s1", STREAM));
		s_checkedPermissions.add(new Permission(VIEW, STREAM, "w2/p1/s2", STREAM));
		s_checkedPermissions.add(new Permission(VIEW, STREAM, "w2/p2/s1", STREAM));
		s_checkedPermissions.add(new Permission(VIEW, STREAM, "w2/p2/s2", STREAM));

		// Project probes use two-segment workspace/project names; the Project case of the model
		// throws for any other segment count.
		s_checkedPermissions.add(new Permission(READ, PROJECT, "w1/p1", PROJECT));
		s_checkedPermissions.add(new Permission(READ, PROJECT, "w1/p2", PROJECT));
		s_checkedPermissions.add(new Permission(READ, PROJECT, "w2/p1", PROJECT));
		s_checkedPermissions.add(new Permission(READ, PROJECT, "w2/p2", PROJECT));
	
		s_checkedPermissions.add(new Permission(WRITE, PROJECT, "w1/p1", PROJECT));
		s_checkedPermissions.add(new Permission(WRITE, PROJECT, "w1/p2", PROJECT));
		s_checkedPermissions.add(new Permission(WRITE, PROJECT, "w2/p1", PROJECT));
		s_checkedPermissions.add(new Permission(WRITE, PROJECT, "w2/p2", PROJECT));
	
		s_checkedPermissions.add(new Permission(CONTROL, PROJECT, "w1/p1", PROJECT));
		s_checkedPermissions.add(new Permission(CONTROL, PROJECT, "w1/p2", PROJECT));
		s_checkedPermissions.add(new Permission(CONTROL, PROJECT, "w2/p1", PROJECT));
		s_checkedPermissions.add(new Permission(CONTROL, PROJECT, "w2/p2", PROJECT));
	
		s_checkedPermissions.add(new Permission(VIEW, PROJECT, "w1/p1", PROJECT));
		s_checkedPermissions.add(new Permission(VIEW, PROJECT, "w1/p2", PROJECT));
		s_checkedPermissions.add(new Permission(VIEW, PROJECT, "w2/p1", PROJECT));
		s_checkedPermissions.add(new Permission(VIEW, PROJECT, "w2/p2", PROJECT));

		// Application probes reuse the project names such as "w1/p1". The model treats an
		// application and its project as the same path, so grants on project "w1/p1" and
		// application "w1/p1" are compared with the same string. Eight privileges times four names
		// gives 32 probes.
		s_checkedPermissions.add(new Permission(ADD, APPLICATION, "w1/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(ADD, APPLICATION, "w1/p2", APPLICATION));
		s_checkedPermissions.add(new Permission(ADD, APPLICATION, "w2/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(ADD, APPLICATION, "w2/p2", APPLICATION));
	
		s_checkedPermissions.add(new Permission(REMOVE, APPLICATION, "w1/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(REMOVE, APPLICATION, "w1/p2", APPLICATION));
		s_checkedPermissions.add(new Permission(REMOVE, APPLICATION, "w2/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(REMOVE, APPLICATION, "w2/p2", APPLICATION));
	
		s_checkedPermissions.add(new Permission(START, APPLICATION, "w1/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(START, APPLICATION, "w1/p2", APPLICATION));
		s_checkedPermissions.add(new Permission(START, APPLICATION, "w2/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(START, APPLICATION, "w2/p2", APPLICATION));
	
		s_checkedPermissions.add(new Permission(STOP, APPLICATION, "w1/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(STOP, APPLICATION, "w1/p2", APPLICATION));
		s_checkedPermissions.add(new Permission(STOP, APPLICATION, "w2/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(STOP, APPLICATION, "w2/p2", APPLICATION));
	
		s_checkedPermissions.add(new Permission(CONTROL, APPLICATION, "w1/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(CONTROL, APPLICATION, "w1/p2", APPLICATION));
		s_checkedPermissions.add(new Permission(CONTROL, APPLICATION, "w2/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(CONTROL, APPLICATION, "w2/p2", APPLICATION));

		s_checkedPermissions.add(new Permission(READ, APPLICATION, "w1/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(READ, APPLICATION, "w1/p2", APPLICATION));
		s_checkedPermissions.add(new Permission(READ, APPLICATION, "w2/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(READ, APPLICATION, "w2/p2", APPLICATION));
	
		s_checkedPermissions.add(new Permission(WRITE, APPLICATION, "w1/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(WRITE, APPLICATION, "w1/p2", APPLICATION));
		s_checkedPermissions.add(new Permission(WRITE, APPLICATION, "w2/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(WRITE, APPLICATION, "w2/p2", APPLICATION));
	
		s_checkedPermissions.add(new Permission(VIEW, APPLICATION, "w1/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(VIEW, APPLICATION, "w1/p2", APPLICATION));
		s_checkedPermissions.add(new Permission(VIEW, APPLICATION, "w2/p1", APPLICATION));
		s_checkedPermissions.add(new Permission(VIEW, APPLICATION, "w2/p2", APPLICATION));

		// Workspace probes carry a single segment. "w1" and "w2" are also the first segment of
		// every stream, project and workspace-scoped dataservice probe, which the workspace View
		// rules match with startsWith("w1/").
		s_checkedPermissions.add(new Permission(ADD, WORKSPACE, "w1", WORKSPACE));
		s_checkedPermissions.add(new Permission(ADD, WORKSPACE, "w2", WORKSPACE));
	
		s_checkedPermissions.add(new Permission(REMOVE, WORKSPACE, "w1", WORKSPACE));
		s_checkedPermissions.add(new Permission(REMOVE, WORKSPACE, "w2", WORKSPACE));

		s_checkedPermissions.add(new Permission(READ, WORKSPACE, "w1", WORKSPACE));
		s_checkedPermissions.add(new Permission(READ, WORKSPACE, "w2", WORKSPACE));
	
		s_checkedPermissions.add(new Permission(WRITE, WORKSPACE, "w1", WORKSPACE));
		s_checkedPermissions.add(new Permission(WRITE, WORKSPACE, "w2", WORKSPACE));
	
		s_checkedPermissions.add(new Permission(VIEW, WORKSPACE, "w1", WORKSPACE));
		s_checkedPermissions.add(new Permission(VIEW, WORKSPACE, "w2", WORKSPACE));

		// Node probes have one segment each; only Read, Stop and View are probed on nodes.
		s_checkedPermissions.add(new Permission(READ, NODE, "n1", NODE));
		s_checkedPermissions.add(new Permission(READ, NODE, "n2", NODE));

		s_checkedPermissions.add(new Permission(STOP, NODE, "n1", NODE));
		s_checkedPermissions.add(new Permission(STOP, NODE, "n2", NODE));
	
		s_checkedPermissions.add(new Permission(VIEW, NODE, "n1", NODE));
		s_checkedPermissions.add(new Permission(VIEW, NODE, "n2", NODE));

		// Cluster probes pass null as the resource. The Cluster case of the model never reads the
		// resource, so null is accepted here, whereas it throws for every other type.
		s_checkedPermissions.add(new Permission(READ, CLUSTER, null, CLUSTER));
		s_checkedPermissions.add(new Permission(VIEW, CLUSTER, null, CLUSTER));

		// Dataservice probes mix workspace-scoped names such as "w1/d1" with one-segment names
		// such as "d1". The model reads one segment as a global-space dataservice and two as
		// workspace-scoped, and it throws for three or more.
		s_checkedPermissions.add(new Permission(READ, DATASERVICE, "w1/d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(READ, DATASERVICE, "w1/d2", DATASERVICE));
		s_checkedPermissions.add(new Permission(READ, DATASERVICE, "w2/d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(READ, DATASERVICE, "w2/d2", DATASERVICE));
		s_checkedPermissions.add(new Permission(READ, DATASERVICE, "d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(READ, DATASERVICE, "d2", DATASERVICE));
	
		s_checkedPermissions.add(new Permission(WRITE, DATASERVICE, "w1/d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(WRITE, DATASERVICE, "w1/d2", DATASERVICE));
		s_checkedPermissions.add(new Permission(WRITE, DATASERVICE, "w2/d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(WRITE, DATASERVICE, "w2/d2", DATASERVICE));
		s_checkedPermissions.add(new Permission(WRITE, DATASERVICE, "d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(WRITE, DATASERVICE, "d2", DATASERVICE));
	
		s_checkedPermissions.add(new Permission(ADD, DATASERVICE, "w1/d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(ADD, DATASERVICE, "w1/d2", DATASERVICE));
		s_checkedPermissions.add(new Permission(ADD, DATASERVICE, "w2/d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(ADD, DATASERVICE, "w2/d2", DATASERVICE));
		s_checkedPermissions.add(new Permission(ADD, DATASERVICE, "d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(ADD, DATASERVICE, "d2", DATASERVICE));
	
		s_checkedPermissions.add(new Permission(REMOVE, DATASERVICE, "w1/d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(REMOVE, DATASERVICE, "w1/d2", DATASERVICE));
		s_checkedPermissions.add(new Permission(REMOVE, DATASERVICE, "w2/d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(REMOVE, DATASERVICE, "w2/d2", DATASERVICE));
		s_checkedPermissions.add(new Permission(REMOVE, DATASERVICE, "d1", DATASERVICE));
		s_checkedPermissions.add(new Permission(REMOVE, DATASERVICE, "d2", DATASERVICE));
	
		// Granted stream permissions. Entries like (READ, STREAM, "w1/p1", PROJECT) keep the
		// Stream privilege type but scope it to a whole project. They should therefore cover every
		// READ stream probe under w1/p1, and through the View rules, the View probe on that
		// project.
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1/p1/s1", STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1/p1/s2", STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1/p2/s1", STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1/p2/s2", STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2/p1/s1", STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2/p1/s2", STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2/p2/s1", STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2/p2/s2", STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1/p1", PROJECT));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1/p2", PROJECT));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2/p1", PROJECT));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2/p2", PROJECT));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, STREAM, "w2", WORKSPACE));
		// A null resource makes a grant cover every resource of its resource type; for example,
		// (READ, STREAM, null, PROJECT) matches any READ stream probe through the Project branch
		// of the Stream case.
		s_grantedPermissions.add(new Permission(READ, STREAM, null, STREAM));
		s_grantedPermissions.add(new Permission(READ, STREAM, null, PROJECT));
		s_grantedPermissions.add(new Permission(READ, STREAM, null, APPLICATION));
		s_grantedPermissions.add(new Permission(READ, STREAM, null, WORKSPACE));
		// With resource type ALL and a null resource, the model's System/Cluster/All branch
		// matches, so this grant covers every READ stream probe.
		s_grantedPermissions.add(new Permission(READ, STREAM, null, ALL));

		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1/p1/s1", STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1/p1/s2", STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1/p2/s1", STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1/p2/s2", STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2/p1/s1", STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2/p1/s2", STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2/p2/s1", STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2/p2/s2", STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1/p1", PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1/p2", PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2/p1", PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2/p2", PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, null, STREAM));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, null, PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, null, APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, STREAM, null, ALL));

		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1/p1/s1", STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1/p1/s2", STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1/p2/s1", STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1/p2/s2", STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2/p1/s1", STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2/p1/s2", STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2/p2/s1", STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2/p2/s2", STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1/p1", PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1/p2", PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2/p1", PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2/p2", PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, null, STREAM));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, null, PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, null, APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, STREAM, null, ALL));

		// View grants on streams cover only View probes. On streams, View widens what a View probe
		// accepts, not what a View grant gives: a READ probe's mask is just Read and All, so a
		// VIEW grant leaves it uncovered.
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1/p1/s1", STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1/p1/s2", STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1/p2/s1", STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1/p2/s2", STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2/p1/s1", STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2/p1/s2", STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2/p2/s1", STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2/p2/s2", STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1/p1", PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1/p2", PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2/p1", PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2/p2", PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, null, STREAM));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, null, PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, null, APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, STREAM, null, ALL));

		// Granted project permissions, scoped to the project itself, to the same-named
		// application, to the workspace, and to a null resource under PROJECT, APPLICATION,
		// WORKSPACE and ALL; that makes 14 per privilege.
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w1/p1", PROJECT));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w1/p2", PROJECT));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w2/p1", PROJECT));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w2/p2", PROJECT));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, PROJECT, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, PROJECT, null, PROJECT));
		s_grantedPermissions.add(new Permission(READ, PROJECT, null, APPLICATION));
		s_grantedPermissions.add(new Permission(READ, PROJECT, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, PROJECT, null, ALL));
	
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w1/p1", PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w1/p2", PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w2/p1", PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w2/p2", PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, null, PROJECT));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, null, APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, PROJECT, null, ALL));
	
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w1/p1", PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w1/p2", PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w2/p1", PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w2/p2", PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, null, PROJECT));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, null, APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, PROJECT, null, ALL));
	
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w1/p1", PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w1/p2", PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w2/p1", PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w2/p2", PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, null, PROJECT));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, null, APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, PROJECT, null, ALL));
		
		// Application grants: the exact application, its workspace, and a null resource under
		// APPLICATION, WORKSPACE and ALL, nine per privilege and 72 in all.
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, null, APPLICATION));
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, APPLICATION, null, ALL));

		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, null, APPLICATION));
		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, APPLICATION, null, ALL));

		s_grantedPermissions.add(new Permission(START, APPLICATION, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(START, APPLICATION, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(START, APPLICATION, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(START, APPLICATION, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(START, APPLICATION, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(START, APPLICATION, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(START, APPLICATION, null, APPLICATION));
		s_grantedPermissions.add(new Permission(START, APPLICATION, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(START, APPLICATION, null, ALL));

		// Stop and Start grants on an application also satisfy Control probes on that application.
		// Through the model's recursion, they also satisfy Control probes on the same-named
		// project.
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, null, APPLICATION));
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(STOP, APPLICATION, null, ALL));

		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, null, APPLICATION));
		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(CONTROL, APPLICATION, null, ALL));

		s_grantedPermissions.add(new Permission(READ, APPLICATION, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, APPLICATION, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, APPLICATION, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, APPLICATION, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(READ, APPLICATION, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, APPLICATION, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, APPLICATION, null, APPLICATION));
		s_grantedPermissions.add(new Permission(READ, APPLICATION, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, APPLICATION, null, ALL));

		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, null, APPLICATION));
		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, APPLICATION, null, ALL));

		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, "w1/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, "w1/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, "w2/p1", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, "w2/p2", APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, null, APPLICATION));
		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, APPLICATION, null, ALL));

		// Workspace grants: each named workspace, plus a null resource under WORKSPACE and under
		// ALL.
		s_grantedPermissions.add(new Permission(ADD, WORKSPACE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, WORKSPACE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, WORKSPACE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, WORKSPACE, null, ALL));

		s_grantedPermissions.add(new Permission(REMOVE, WORKSPACE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, WORKSPACE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, WORKSPACE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, WORKSPACE, null, ALL));

		s_grantedPermissions.add(new Permission(READ, WORKSPACE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, WORKSPACE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, WORKSPACE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, WORKSPACE, null, ALL));

		s_grantedPermissions.add(new Permission(WRITE, WORKSPACE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, WORKSPACE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, WORKSPACE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, WORKSPACE, null, ALL));

		s_grantedPermissions.add(new Permission(VIEW, WORKSPACE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, WORKSPACE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, WORKSPACE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(VIEW, WORKSPACE, null, ALL));

		// Node grants follow the same four-entry pattern: n1, n2, and a null resource under NODE
		// and under ALL.
		s_grantedPermissions.add(new Permission(READ, NODE, "n1", NODE));
		s_grantedPermissions.add(new Permission(READ, NODE, "n2", NODE));
		s_grantedPermissions.add(new Permission(READ, NODE, null, NODE));
		s_grantedPermissions.add(new Permission(READ, NODE, null, ALL));

		// A Stop grant on a node also satisfies the View probe on that node, because a node View
		// probe's mask includes Stop.
		s_grantedPermissions.add(new Permission(STOP, NODE, "n1", NODE));
		s_grantedPermissions.add(new Permission(STOP, NODE, "n2", NODE));
		s_grantedPermissions.add(new Permission(STOP, NODE, null, NODE));
		s_grantedPermissions.add(new Permission(STOP, NODE, null, ALL));

		s_grantedPermissions.add(new Permission(VIEW, NODE, "n1", NODE));
		s_grantedPermissions.add(new Permission(VIEW, NODE, "n2", NODE));
		s_grantedPermissions.add(new Permission(VIEW, NODE, null, NODE));
		s_grantedPermissions.add(new Permission(VIEW, NODE, null, ALL));

		// Cluster grants exist only with a null resource, which matches the probes, since they
		// have no resource name either.
		s_grantedPermissions.add(new Permission(READ, CLUSTER, null, CLUSTER));
		s_grantedPermissions.add(new Permission(READ, CLUSTER, null, ALL));

		s_grantedPermissions.add(new Permission(VIEW, CLUSTER, null, CLUSTER));
		s_grantedPermissions.add(new Permission(VIEW, CLUSTER, null, ALL));
	
		// Dataservice grants add a Workspace scope such as "w1", which covers only
		// workspace-scoped probes in that workspace. They also add a GLOBALPACE scope, which
		// covers only one-segment probes.
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, "w1/d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, "w1/d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, "w2/d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, "w2/d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, "d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, "d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, null, GLOBALPACE));
		s_grantedPermissions.add(new Permission(READ, DATASERVICE, null, ALL));

		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, "w1/d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, "w1/d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, "w2/d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, "w2/d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, "d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, "d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, null, GLOBALPACE));
		s_grantedPermissions.add(new Permission(WRITE, DATASERVICE, null, ALL));

		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, "w1/d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, "w1/d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, "w2/d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, "w2/d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, "d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, "d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, null, GLOBALPACE));
		s_grantedPermissions.add(new Permission(ADD, DATASERVICE, null, ALL));

		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, "w1/d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, "w1/d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, "w2/d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, "w2/d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, "d1", DATASERVICE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, "d2", DATASERVICE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, "w1", WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, "w2", WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, null, WORKSPACE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, null, GLOBALPACE));
		s_grantedPermissions.add(new Permission(REMOVE, DATASERVICE, null, ALL));
	
		// Prints the list sizes and their product, the number of granted/checked pairs. With the
		// lists as built, 122 probes and 301 grants give 36722 pairs, and test_grant_perms_to_user
		// asks the manager about all 122 probes three times per grant.
		System.out.println();
		System.out.println("s_checkedPermissions.size()=" +s_checkedPermissions.size());
		System.out.println("s_grantedPermissions.size()=" +s_grantedPermissions.size());
		System.out.println("s_checkedPermissions.size() * s_grantedPermissions.size()=" +s_checkedPermissions.size() * s_grantedPermissions.size());
		System.out.println();
		
		// initialise a policy database manager
		PM = new PolicyDatabaseManager(1, new DatabaseConnection.Factory(s_url, s_user, s_password));
	}

	/**
	 * Empty; each test undoes its own permission grants by revoking them inside its loop.
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception {

	}

//Computes for every permission in s_grantedPermissions whether it is expected to cover each permission
//    in s_checkedPermissions, without calling PolicyDatabaseManager.hasPermission(); just compares permissions with each other.
//  It covers the following cases:
//  1. Permission=<Privilege,PrivilegeType,Resource> in s_grantedPermissions has the same/all resource as permission in s_checkedPermissions => permission is granted
//  2. Privilege in s_grantedPermissions=All => has all check privileges granted   
//  3. PrivilegeType in s_grantedPermissions=All => has all check priv types granted  
//  4. Resource in s_grantedPermission=null => has all sub-resources granted  i.e the same resource as the smallest sub-resource granted
//  5. Privilege in s_grantedPermissions=View => Read,Write,Control privileges are granted

	@Ignore
	public void test_expected() {
		// Prints the model's verdict for every granted/checked pair without calling the manager,
		// so its answers can be read side by side with database results.
		try {
			CacheInfoSession cis = new CacheInfoSession();
			cis.setUser("test_user_3");
			CacheInfoSession sysCis = new CacheInfoSession();
			sysCis.setSystemUser("test_sys_user_3");
			String user = cis.getUser();
			// Counts the printed pairs; with the lists as built it ends at 36722.
			int testCaseNo=0;
			for (Permission grantedPermission : s_grantedPermissions) { 
				for (Permission checkedPermission : s_checkedPermissions) {
					// A PolicyException from a malformed probe ends the whole loop, and the catch
					// below only prints the trace.
					boolean hasPermission=hasPermissionExpected(cis, checkedPermission,grantedPermission);
					System.out.println("checked permission=" +checkedPermission.toString());
					System.out.println("granted permission="+grantedPermission.toString());
					System.out.println("expected hasPermission="+hasPermission);
					System.out.println();
					testCaseNo++;
				}
			}
			System.out.println("test cases="+testCaseNo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Ignore
	public void test_all() {
		// Runs the same grant, check and revoke cycle as test_grant_perms_to_user, but here
		// exceptions are only printed. Assertion failures from checkPermission are Errors rather
		// than Exceptions, so they still escape this catch.
		try {
			CacheInfoSession cis = new CacheInfoSession();
			cis.setUser("test_user_3");
			CacheInfoSession sysCis = new CacheInfoSession();
			sysCis.setSystemUser("test_sys_user_3");
			String user = cis.getUser();
			boolean grantOption = false;
			int testCaseNo=1;
			for (Permission grantedPermission : s_grantedPermissions) { 
				// Precondition: the user holds none of the probes. Any grant left over from an
				// earlier run makes this assertion fail before anything is granted.
				checkPermissions(cis, grantedPermission, false);    //check no permissions granted initially
				PM.grantPermissionToUser(sysCis, grantedPermission, user,grantOption);	//grant the permission to the test user
				// Only this phase consults the model; every probe must match hasPermissionExpected
				// for this single grant.
				checkPermissions(cis, grantedPermission, true);		//check the right perms have been granted
				// The revoke must undo the grant exactly, because the next iteration's first check
				// assumes an empty user.
				PM.revokePermissionFromUser(sysCis, grantedPermission, user);	//remove the user's permissions
				checkPermissions(cis, grantedPermission, false);		//check all privileges revoked
				System.out.println(testCaseNo++);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Test
	public void test_grant_perms_to_user() {
		// Cycles each granted permission through grant, check and revoke directly on test_user_3,
		// with the system-user session doing the granting. Any exception fails the test with its
		// message.
		try {
			CacheInfoSession cis = new CacheInfoSession();
			cis.setUser("test_user_3");
			CacheInfoSession sysCis = new CacheInfoSession();
			sysCis.setSystemUser("test_sys_user_3");
			String user = cis.getUser();
			boolean grantOption = false;
			int testCaseNo=1;
			for (Permission grantedPermission : s_grantedPermissions) { 
				// Dots mark progress through the long loop; with the lists as built, each check
				// phase makes 122 manager calls.
				System.out.print('.');
				checkPermissions(cis, grantedPermission, false);    //check no permissions granted initially
				System.out.print('.');
				PM.grantPermissionToUser(sysCis, grantedPermission, user,grantOption);	//grant the permission to the test user
				checkPermissions(cis, grantedPermission, true);		//check the right perms have been granted
				System.out.print('.');
				PM.revokePermissionFromUser(sysCis, grantedPermission, user);	//remove the user's permissions
				checkPermissions(cis, grantedPermission, false);		//check all privileges revoked
				System.out.print('.');
				System.out.println("test_grant_perms_to_user() "+testCaseNo++);
			}
		} catch (Exception e) {
			// Database and policy errors land here and fail the test. Assertion errors bypass this
			// catch and fail it directly.
			e.printStackTrace();
			Assert.fail(e.toString());
		} 
	}

	@Test
	public void test_grant_perms_to_role() {
		// Grants each permission to a role instead of the user, then checks that the user gains
		// and loses it only through role membership, over six check phases per permission.
		try {
			CacheInfoSession cis = new CacheInfoSession();
			cis.setUser("test_user_2");
			CacheInfoSession sysCis = new CacheInfoSession();
			sysCis.setSystemUser("test_sys_user_2");
			String roleName="test_role_2";
			String user = cis.getUser();
			int testCaseNo=1;
			// The role is created once, before the loop, and reused for every granted permission.
			PM.addRole(sysCis, roleName);
			for (Permission grantedPermission : s_grantedPermissions) { 
				System.out.print('.');
				checkPermissions(cis, grantedPermission, false);    //check no permissions granted initially
				System.out.print('.');
				// Membership in a role that holds nothing must add no permission, so the check
				// still expects false.
				PM.grantRoleToUser(sysCis, roleName, user, false);	//grant the role, still without permissions, to the test user
				checkPermissions(cis, grantedPermission, false);
				System.out.print('.');
				// A permission granted to the role after the user already belongs to it must take
				// effect for the user at once.
				PM.grantPermissionToRole(sysCis,grantedPermission, roleName);	//grant the permission to the role
				checkPermissions(cis, grantedPermission, true);		//check the right perms have been granted
				System.out.print('.');
				// Removing the membership must remove the role-derived permissions, even though
				// the role itself still holds the permission.
				PM.revokeRoleFromUser(sysCis, roleName, user);
				checkPermissions(cis, grantedPermission, false);		//check all privileges revoked
				System.out.print('.');
				// Re-adding the membership without re-granting must bring the permission back,
				// which shows it is stored on the role rather than on the user.
				PM.grantRoleToUser(sysCis, roleName, user, false);//add role back again
				checkPermissions(cis, grantedPermission, true);	//permissions have been granted - as was earlier checked
				System.out.print('.');
				// Revoking the permission from the role while the user is still a member must take
				// it away from the user.
				PM.revokePermissionFromRole(sysCis,grantedPermission, roleName);	//revoke permission from role
				checkPermissions(cis, grantedPermission, false);    //permissions have been revoked
				System.out.print('.');
				// Leaves the user outside the role, which now holds nothing, so the next
				// iteration's first check starts from an empty user.
				PM.revokeRoleFromUser(sysCis, roleName, user);
				System.out.println("test_grant_perms_to_role() "+testCaseNo++);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		} 
	}

	@Ignore
	public void test_roles() {
		// Lists the roles, adds four, lists them again, removes the same four, and lists once
		// more. It only prints and makes no assertions.
		try {
			CacheInfoSession cis = new CacheInfoSession();
			cis.setUser("test_user_4"); 
			CacheInfoSession sysCis = new CacheInfoSession();
			sysCis.setSystemUser("test_sys_user_4");
			String user = cis.getUser();
			int testCaseNo=1;
			List<String> roles;
			roles=PM.getRoles(sysCis);
			for (String role : roles) {
				System.out.println("before...role="+role);
			}
			PM.addRole(sysCis, "role_test_1");
			PM.addRole(sysCis, "role_test_2");
			PM.addRole(sysCis, "role_test_3");
			PM.addRole(sysCis, "role_test_4");
			roles=PM.getRoles(sysCis);
			for (String role : roles) {
				System.out.println("added....role="+role);
			}
			PM.removeRole(sysCis, "role_test_1");
			PM.removeRole(sysCis, "role_test_2");
			PM.removeRole(sysCis, "role_test_3");
			PM.removeRole(sysCis, "role_test_4");
			roles=PM.getRoles(sysCis);
			for (String role : roles) {
				System.out.println("remove...role="+role);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	// grants and revokes each permission in s_permissions for a single user
	
	@Ignore
	public void test_has_permission() {
		// Grants and revokes each entry of s_permissions for user1, using the same permission as
		// both probe and grant, so the model compares a permission with itself.
		try {
			CacheInfoSession cis = new CacheInfoSession();
			cis.setUser("user1");
			CacheInfoSession sysCis = new CacheInfoSession();
			sysCis.setSystemUser("sysuser1");
			String user = cis.getUser();
			boolean grantOption = false;
			for (Map.Entry<Integer, Permission> entry : s_permissions.entrySet()) { 
				Permission permission = entry.getValue();
				checkPermission(cis, permission, permission, false);
				PM.grantPermissionToUser(sysCis, permission, user,grantOption);
				// entry.getValue() is the same object as permission, so probe and grant are
				// identical here as well.
				checkPermission(cis, entry.getValue(), permission, true);
				PM.revokePermissionFromUser(sysCis, permission, user);	
				checkPermission(cis, permission, permission, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//checks all s_checkedPermissions against the permission being granted
	private void checkPermissions(CacheInfoSession cis, Permission grantedPermission, boolean expectedPermissionGranted) throws PolicyException {
		// Applies one expectation to all probes: true means each answer must match the model, and
		// false means every probe must be denied.
		for (Permission checkedPermission : s_checkedPermissions) {
			checkPermission(cis, checkedPermission, grantedPermission, expectedPermissionGranted);
		}
	}
	
	@Ignore
	private void checkPermission(CacheInfoSession cis, Permission checkedPermission, Permission grantedPermission, boolean expectedPermissionGranted) throws PolicyException {
		// Queries the manager before anything else, so the database answer is fetched whether or
		// not the model is consulted.
		boolean hasPermission = PM.hasPermission(cis, checkedPermission, false);
		
		// Only the phase right after a grant uses the model's answer as the expected value.
		if (expectedPermissionGranted) {
			boolean expectedPermission=hasPermissionExpected(cis, checkedPermission,grantedPermission);
			// The pair is printed before the assertion, because a failing assertEquals reports
			// only the two booleans and not which permissions were involved.
			if (hasPermission != expectedPermission){	//for comparison of expected vs db output if fail
				System.out.println("Permission check failed for...");
				System.out.println("grantedPermission="+grantedPermission.toString());
				System.out.println("checkedPermission="+checkedPermission.toString());
				System.out.println("expextedPermission="+expectedPermission);
				System.out.println("hasPermission="+hasPermission);
			}
			Assert.assertEquals(hasPermission, expectedPermission);
		} else {
			// Before a grant and after a revoke, the user must hold nothing, whatever the model
			// would say.
			Assert.assertEquals(hasPermission, false);
		}
	}
	
	//returns true if checkedPermission is granted by grantedPermission
	@Ignore
	private boolean hasPermissionExpected(CacheInfoSession cis, Permission checkedPermission, Permission grantedPermission) throws PolicyException {
		// Dispatches on the probe's privilege type. Each case splits the probe resource on "/",
		// lower-cases the path segments and builds two masks, one of granted privilege ids and one
		// of granted privilege-type ids, that would cover the probe. It then switches on the
		// granted resource type and compares the granted resource with the matching path prefix,
		// where a null granted resource matches any name. Ids are treated as bit flags, so a
		// granted id qualifies when it shares a bit with the mask. The first match returns true.
		switch (checkedPermission.getPrivilegeType()) {
			case Stream:
				// A missing resource name throws instead of returning false, so a malformed probe
				// surfaces as a PolicyException through checkPermission.
				if (checkedPermission.getResource() == null) {
					throw new PolicyException("null resource name");
				}
				// Example: "w1/p2/s1" gives ws "w1", prj "w1/p2", app "w1/p2" and str "w1/p2/s1".
				// The stream segment keeps its case while the others are lowered. Granted names
				// are compared with equals, so they must match this form exactly.
				String[] resources = checkedPermission.getResource().trim().split("/");
				if (resources.length != 3) {
					throw new PolicyException("invalid resource name for stream");
				}
	
				String ws = resources[0].toLowerCase();
				String prj = ws + "/" + resources[1].toLowerCase();
				String app=prj;
				String str = prj + "/" + resources[2];
				
				// privileges and privilege types a granted permission needs to cover the checked one
				int grantedPriviligeIDs = checkedPermission.getPrivilege().getId() | Privilege.All.getId();
				if (checkedPermission.getPrivilege() == Privilege.View) {
					grantedPriviligeIDs |= Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId();
				}
				// The type mask accepts the probe's own privilege type or All.
				int grantedPrivilegeTypeIDs = checkedPermission.getPrivilegeType().getId() | PrivilegeType.All.getId();
		
				if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
						&& (grantedPermission.getPrivilegeType().getId() & grantedPrivilegeTypeIDs) > 0) {
					// Resource types with no branch here, such as Node or DataService, fall to
					// default and never cover a stream probe.
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						case Stream:
							// Only the exact full path or null covers the probe; a grant on
							// "w1/p1/s1" does not cover "w1/p1/s2".
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(str)) {
								return true;
							}
							break;
						case Project:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(prj)) {
								return true;
							}
							break;
						case Application:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(app)) {
								return true;
							}
							break;
						case Workspace:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws)) {
								return true;
							}
							break;
						// These broader resource types cover a stream only through a null
						// resource; a named one falls through to false.
						case System:
						case Cluster:	
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}
				break;
			// The first pass is the same as for streams but on a two-segment path; View and
			// Control probes then get extra rules further down.
			case Project:
				if (checkedPermission.getResource() == null) {
					throw new PolicyException("null resource name");
				}
				String[] resources1 = checkedPermission.getResource().trim().split("/");
				if (resources1.length != 2) {
					throw new PolicyException("invalid resource name for project");
				}
	
				String ws1 = resources1[0].toLowerCase();
				String prj1 = ws1 + "/" + resources1[1].toLowerCase();
				// These two masks were declared in the Stream case, and a switch block shares one
				// scope, so they are reassigned here before use. Any new case must also assign
				// them before reading them.
				grantedPriviligeIDs = checkedPermission.getPrivilege().getId() | Privilege.All.getId();
				if (checkedPermission.getPrivilege() == Privilege.View) {
					grantedPriviligeIDs |= Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId();
				}
				grantedPrivilegeTypeIDs = checkedPermission.getPrivilegeType().getId() | PrivilegeType.All.getId();
				if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
						&& (grantedPermission.getPrivilegeType().getId() & grantedPrivilegeTypeIDs) > 0) {
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						case Project:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(prj1)) {
								return true;
							}
							break;
						// An application grant is compared with the project path, because the two
						// share the workspace/project name.
						case Application:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(prj1)) {
								return true;
							}
							break;
						case Workspace:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws1)) {
								return true;
							}
							break;
						case System:
						case Cluster:	
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}
				// Second pass for View: a project is viewable when All, View, Read, Write or
				// Control is held on stream-typed privileges inside it. Stream resources match by
				// startsWith(prj1 + "/"), so "w1/p1/s2" covers project "w1/p1" while "w1/p10/s1"
				// does not, thanks to the slash.
				if (isPrivilegeView(checkedPermission)) {
					grantedPriviligeIDs = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId();
					// Only the Stream privilege type qualifies in this pass; project-typed grants
					// were already judged in the first pass.
					grantedPrivilegeTypeIDs = PrivilegeType.Stream.getId();
					if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
							&& (grantedPermission.getPrivilegeType().getId() & grantedPrivilegeTypeIDs) > 0) {
						switch (grantedPermission.getResourceType()) {
							default:
								break;
							case Stream:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(prj1+"/")) {
									return true;
								}
								break;
							case Project:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(prj1)) {
									return true;
								}
								break;
							case Application:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(prj1)) {
									return true;
								}
								break;
							case Workspace:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws1)) {
									return true;
								}
								break;					
							case System:
							case Cluster:	
							case All:
								if (grantedPermission.getResource() == null) {
									return true;
								}
								break;
						}
					}
				} else if (isPrivilegeControl(checkedPermission)) {
					// Control on a project is judged exactly as Control on the same-named
					// application, by recursion. Example: (START, APPLICATION, "w1/p1",
					// APPLICATION) covers CONTROL on project "w1/p1", because the Application case
					// adds Start and Stop to a Control probe's mask. The recursion goes one level
					// deep, since the rebuilt probe has type Application.
					Permission controlPermission=new Permission(Privilege.Control, PrivilegeType.Application, prj1, ResourceType.Application);	//same as for type=app
					return hasPermissionExpected(cis, controlPermission, grantedPermission);
				}
				break;
			// Uses the same two-segment path as projects. The first pass has no Stream or Project
			// resource branch, so grants scoped that way count only through the View rules below.
			case Application:
				if (checkedPermission.getResource() == null) {
					throw new PolicyException("null resource name");
				}
				String[] resources2 = checkedPermission.getResource().trim().split("/");
				if (resources2.length != 2) {
					throw new PolicyException("invalid resource name for application");
				}
				String ws2 = resources2[0].toLowerCase();
				String app2 = ws2 + "/" + resources2[1].toLowerCase();
				// View accepts nearly every application privilege, and Control also accepts Start
				// and Stop. A Start grant therefore implies Control, but a Control grant does not
				// satisfy a Start probe, whose mask is only Start and All.
				grantedPriviligeIDs = checkedPermission.getPrivilege().getId() | Privilege.All.getId();
				if (checkedPermission.getPrivilege() == Privilege.View) {
					grantedPriviligeIDs |= Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId()
							| Privilege.Start.getId() | Privilege.Stop.getId() | Privilege.Add.getId() | Privilege.Remove.getId();
				} else if (checkedPermission.getPrivilege() == Privilege.Control) {
					grantedPriviligeIDs |= Privilege.Start.getId() | Privilege.Stop.getId();	
				}
				grantedPrivilegeTypeIDs = checkedPermission.getPrivilegeType().getId() | PrivilegeType.All.getId();
				if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
						&& (grantedPermission.getPrivilegeType().getId() & grantedPrivilegeTypeIDs) > 0) {
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						case Application:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(app2)) {
								return true;
							}
							break;
						case Workspace:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws2)) {
								return true;
							}
							break;
						case System:
						case Cluster:	
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}
				// Second pass for View: it first tries stream-typed grants inside the application
				// by prefix on app2 + "/", and otherwise project-typed grants on the same path. In
				// that fallback, the mask named grantedPrivilegeTypeIDs holds privilege ids and is
				// tested against the granted privilege, accepting All, View, Read, Write or
				// Control.
				if (isPrivilegeView(checkedPermission)) {
					grantedPriviligeIDs = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId();
					grantedPrivilegeTypeIDs = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId();
					if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
							&& (grantedPermission.getPrivilegeType().getId() & PrivilegeType.Stream.getId()) > 0) {
						switch (grantedPermission.getResourceType()) {
							default:
								break;
							case Stream:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(app2+"/")) {
									return true;
								}
								break;
							case Project:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(app2)) {
									return true;
								}
								break;
							case Application:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(app2)) {
									return true;
								}
								break;
							case Workspace:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws2)) {
									return true;
								}
								break;					
							case System:
							case Cluster:	
							case All:
								if (grantedPermission.getResource() == null) {
									return true;
								}
								break;
						}
					} else if ((grantedPermission.getPrivilege().getId() & grantedPrivilegeTypeIDs) > 0
							&& (grantedPermission.getPrivilegeType().getId() & PrivilegeType.Project.getId()) > 0) {		//PrivilegeType.Project
						// Reached only when the stream-typed test fails. Resource matching mirrors
						// the Project case, with application and project names compared as the
						// same path.
						switch (grantedPermission.getResourceType()) {
							default:
								break;
							case Project:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(app2)) {
								return true;
							}
							break;
							case Application:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(app2)) {
								return true;
							}
							break;
							case Workspace:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws2)) {
								return true;
							}
							break;					
							case System:
							case Cluster:	
							case All:
								if (grantedPermission.getResource() == null) {
									return true;
								}
								break;
						}
					}	
				}
				break;
			// A workspace probe is a single segment. A first pass handles workspace-typed grants,
			// then a View cascade handles grants on things inside the workspace.
			case Workspace:
				if (checkedPermission.getResource() == null) {
					throw new PolicyException("null resource name");
				}
				String[] resources3 = checkedPermission.getResource().trim().split("/");
				if (resources3.length != 1) {
					throw new PolicyException("invalid resource name for workspace");
				}
				String ws3 = resources3[0].toLowerCase();
				grantedPriviligeIDs = checkedPermission.getPrivilege().getId() | Privilege.All.getId();
				if (checkedPermission.getPrivilege() == Privilege.View) {
					// View on a workspace also accepts Read, Write, Add and Remove on the
					// workspace itself; Control is not in this mask.
					grantedPriviligeIDs |= Privilege.Read.getId() | Privilege.Write.getId()| Privilege.Add.getId()| Privilege.Remove.getId();
				}
				grantedPrivilegeTypeIDs = checkedPermission.getPrivilegeType().getId() | PrivilegeType.All.getId();
				if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
						&& (grantedPermission.getPrivilegeType().getId() & grantedPrivilegeTypeIDs) > 0) {
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						case Workspace:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws3)) {
								return true;
							}
							break;
						case System:
						case Cluster:	
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}
				// The else-if chain tries stream-typed grants, then project-typed, then
				// application-typed, then dataservice-typed, and only the first branch whose
				// privilege and type test passes gets its resource switch. Example, with distinct
				// bit ids: (READ, DATASERVICE, "w1/d2", DATASERVICE) fails the first three tests,
				// passes the dataservice one, and covers VIEW on "w1". The global-space "d1" does
				// not start with "w1/", so it covers nothing.
				if (isPrivilegeView(checkedPermission)) {
					grantedPriviligeIDs = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId();
					grantedPrivilegeTypeIDs = Privilege.All.getId() | Privilege.View.getId() | Privilege.Read.getId() | Privilege.Write.getId() | Privilege.Control.getId();
					// Application-typed grants qualify with any of All, Read, Write, Add, Remove,
					// Start, Stop or Control. Dataservice-typed grants, using the next mask,
					// qualify with All, Read, Write, Add or Remove.
					int grantedPriviligeIDs2 = Privilege.All.getId() | Privilege.Read.getId() | Privilege.Write.getId()| Privilege.Add.getId()| Privilege.Remove.getId()| Privilege.Start.getId()
							| Privilege.Stop.getId() | Privilege.Control.getId();
					int grantedPriviligeIDs3 = Privilege.All.getId() | Privilege.Read.getId() | Privilege.Write.getId()| Privilege.Add.getId()| Privilege.Remove.getId();
					if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
							&& (grantedPermission.getPrivilegeType().getId() & PrivilegeType.Stream.getId()) > 0) {
						switch (grantedPermission.getResourceType()) {
							default:
								break;
							case Stream:
								// Any stream path under the workspace covers it, for example
								// "w2/p1/s2" for workspace "w2"; the slash stops "w2" from
								// matching a workspace named "w20".
								if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(ws3+"/")) {
									return true;
								}
								break;
							case Project:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(ws3+"/")) {
									return true;
								}
								break;
							case Application:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(ws3+"/")) {
									return true;
								}
								break;
							case Workspace:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws3)) {
									return true;
								}
								break;					
							case System:
							case Cluster:	
							case All:
								if (grantedPermission.getResource() == null) {
									return true;
								}
								break;
						}
					} else if ((grantedPermission.getPrivilege().getId() & grantedPrivilegeTypeIDs) > 0
							&& (grantedPermission.getPrivilegeType().getId() & PrivilegeType.Project.getId()) > 0) {		//PrivilegeType.Project
						switch (grantedPermission.getResourceType()) {
							default:
								break;
							case Project:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(ws3+"/")) {
								return true;
							}
							break;
							case Application:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(ws3+"/")) {
								return true;
							}
							break;
							case Workspace:
								if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws3)) {
								return true;
							}
							break;					
							case System:
							case Cluster:	
							case All:
								if (grantedPermission.getResource() == null) {
									return true;
								}
								break;
						}
					}	else if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs2) > 0
						&& (grantedPermission.getPrivilegeType().getId() & PrivilegeType.Application.getId()) > 0) {		//PrivilegeType.Application
					// Application-typed grants count when scoped to an application in this
					// workspace, to the workspace itself, or to a broader type with a null
					// resource.
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						case Application:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(ws3+"/")) {
							return true;
						}
						break;
						case Workspace:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws3)) {
							return true;
						}
						break;					
						case System:
						case Cluster:	
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}	else if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs3) > 0
						&& (grantedPermission.getPrivilegeType().getId() & PrivilegeType.DataService.getId()) > 0) {		//PrivilegeType.DataService
					// Example: (ADD, DATASERVICE, "w1", WORKSPACE) fails the workspace-typed first
					// pass but lands here, where its Workspace branch equals "w1" and so covers
					// VIEW on workspace "w1".
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						case DataService:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().startsWith(ws3+"/")) {
							return true;
						}
						break;
						case Workspace:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(ws3)) {
							return true;
						}
						break;					
						case System:
						case Cluster:	
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}	
				}
				break;
			// Dataservice names come in two forms. Example: "w2/d1" gives wsDS "w2" and prjDS
			// "w2/d1", while "d1" sets isGlobalspace, leaves wsDS null and gives prjDS "d1". Three
			// or more segments throw.
			case DataService:	
				
				if (checkedPermission.getResource() == null) {
					throw new PolicyException("null resource name");
				}
				String[] resourcesDS = checkedPermission.getResource().trim().split("/");
				boolean isGlobalspace=false;	//just for higher readability
				if (resourcesDS.length == 1) {
					isGlobalspace = true;
				} else if (resourcesDS.length != 2) {
					throw new PolicyException("invalid resource name for dataservice");
				}
	
				String wsDS = isGlobalspace ? null : resourcesDS[0].toLowerCase();
				String prjDS = isGlobalspace ? resourcesDS[0].toLowerCase() : wsDS + "/" + resourcesDS[1].toLowerCase();
				
				// A Read probe also accepts a Write grant. No other privilege implies another
				// here, and there is no View rule for dataservices.
				grantedPriviligeIDs = checkedPermission.getPrivilege().getId() | Privilege.All.getId();
				if (checkedPermission.getPrivilege() == Privilege.Read) {
					grantedPriviligeIDs |= Privilege.Write.getId();
				}
				grantedPrivilegeTypeIDs = checkedPermission.getPrivilegeType().getId() | PrivilegeType.All.getId();
				if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
						&& (grantedPermission.getPrivilegeType().getId() & grantedPrivilegeTypeIDs) > 0) {
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						// A workspace grant covers only workspace-scoped names in that workspace,
						// and a global-space grant covers only one-segment names. So (READ,
						// DATASERVICE, "w1", WORKSPACE) covers "w1/d1" but not "d1".
						case Workspace:
							if (!isGlobalspace && (grantedPermission.getResource() == null || grantedPermission.getResource().equals(wsDS))) {
								return true;
							}
							break;
						case Globalspace:
							if (isGlobalspace && (grantedPermission.getResource() == null || grantedPermission.getResource().equals(prjDS))) {
								return true;
							}
							break;
						case DataService:
							// A DataService-scoped grant matches on the full name, so "d1" and
							// "w1/d1" are distinct resources.
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(prjDS)) {
								return true;
							}
							break;
						case System:
						case Cluster:	
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}				
				break;
			case Node:					
				if (checkedPermission.getResource() == null) {
					throw new PolicyException("null resource name");
				}
				String[] resources4 = checkedPermission.getResource().trim().split("/");
				if (resources4.length != 1) {
					throw new PolicyException("invalid resource name for node");
				}
				// A node name is one lower-cased segment. A View probe on a node also accepts Stop
				// and Control grants on it.
				String node = resources4[0].toLowerCase();
				grantedPriviligeIDs = checkedPermission.getPrivilege().getId() | Privilege.All.getId();
				if (checkedPermission.getPrivilege() == Privilege.View) {
					grantedPriviligeIDs |= Privilege.Stop.getId() | Privilege.Control.getId();
				}
				grantedPrivilegeTypeIDs = checkedPermission.getPrivilegeType().getId() | PrivilegeType.All.getId();
				if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
						&& (grantedPermission.getPrivilegeType().getId() & grantedPrivilegeTypeIDs) > 0) {
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						case Node:
							if (grantedPermission.getResource() == null || grantedPermission.getResource().equals(node)) {
								return true;
							}
							break;
						case System:
						case Cluster:	
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}
				break;
			// The Cluster case reads no resource, so a null probe resource is fine. In the first
			// pass only grants with a null resource under Cluster, System or All match.
			case Cluster:
				grantedPriviligeIDs = checkedPermission.getPrivilege().getId() | Privilege.All.getId();
				if (checkedPermission.getPrivilege() == Privilege.View) {
					grantedPriviligeIDs |= Privilege.Stop.getId() | Privilege.Control.getId();
				}
				grantedPrivilegeTypeIDs = checkedPermission.getPrivilegeType().getId() | PrivilegeType.All.getId();
				if ((grantedPermission.getPrivilege().getId() & grantedPriviligeIDs) > 0
						&& (grantedPermission.getPrivilegeType().getId() & grantedPrivilegeTypeIDs) > 0) {
					switch (grantedPermission.getResourceType()) {
						default:
							break;
						case Cluster:
						case System:
						case All:
							if (grantedPermission.getResource() == null) {
								return true;
							}
							break;
					}
				}
				// For View on the cluster, any grant whose privilege, privilege type and resource
				// type ids are all positive covers it, whatever its resource. With positive ids,
				// any granted permission therefore makes VIEW CLUSTER true.
				if (isPrivilegeView(checkedPermission)) {
					if (grantedPermission.getPrivilege().getId() > 0
							&& grantedPermission.getPrivilegeType().getId() > 0 && grantedPermission.getResourceType().getId() > 0) {
						return true;
					}
				}
				break;
		}	
	
		// Reached when no branch matched, or when the probe's type, such as System, Globalspace or
		// All, has no case at all.
		return false;
	}

	
	/**
	 * Each predicate below compares one field of a Permission with a single constant by reference.
	 * hasPermissionExpected relies on isPrivilegeView and isPrivilegeControl to choose its extra
	 * View and Control rules.
	 */
	@Ignore
	private boolean isPrivilegeAll(Permission permission) {
		if (permission.getPrivilege() == Privilege.All) {
			return true;
		} else {
			return false;  
		}
	}

	@Ignore
	private boolean isPrivilegeAdd(Permission permission) {
		if (permission.getPrivilege() == Privilege.Add) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeRemove(Permission permission) {
		if (permission.getPrivilege() == Privilege.Remove) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeStart(Permission permission) {
		if (permission.getPrivilege() == Privilege.Start) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeStop(Permission permission) {
		if (permission.getPrivilege() == Privilege.Stop) {
			return true;
		} else {
			return false;
		}
	}
	
	@Ignore
	private boolean isPrivilegeControl(Permission permission) {
		if (permission.getPrivilege() == Privilege.Control) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeRead(Permission permission) {
		if (permission.getPrivilege() == Privilege.Read) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeWrite(Permission permission) {
		if (permission.getPrivilege() == Privilege.Write) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeView(Permission permission) {
		if (permission.getPrivilege() == Privilege.View) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The privilege-type predicates have the same shape, reading getPrivilegeType().
	 */
	@Ignore
	private boolean isPrivilegeTypeAll(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.All) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeTypeSystem(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.System) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeTypeCluster(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.Cluster) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeTypeNode(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.Node) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeTypeGlobalspace(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.Globalspace) {
			return true;
		} else {
			return false;
		}
	}
	
	@Ignore
	private boolean isPrivilegeTypeWorkspace(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.Workspace) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeTypeApplication(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.Application) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeTypeProject(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.Project) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeTypeStream(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.Stream) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isPrivilegeTypeDataService(Permission permission) {
		if (permission.getPrivilegeType() == PrivilegeType.DataService) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The resource-type predicates read getResourceType(), which names what a grant is scoped to.
	 * That can differ from its privilege type, as in (READ, STREAM, "w1/p1", PROJECT).
	 */
	@Ignore
	private boolean isResourceTypeAll(Permission permission) {
		if (permission.getResourceType() == ResourceType.All) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isResourceTypeSystem(Permission permission) {
		if (permission.getResourceType() == ResourceType.System) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isResourceTypeCluster(Permission permission) {
		if (permission.getResourceType() == ResourceType.Cluster) {
			return true;
		} else {
			return false;
		}
	}
	
	@Ignore
	private boolean isResourceTypeNode(Permission permission) {
		if (permission.getResourceType() == ResourceType.Node) {
			return true;
		} else {
			return false;
		}
	}

	@Ignore
	private boolean isResourceTypeGlobalspace(Permission permission) {
		if (permission.getResourceType() == ResourceType.Globalspace) {
			return true;
		} else {
			return false;
		}
	}
	
	@Ignore
	private boolean isResourceTypeWorkspace(Permission permission) {
		if (permission.getResourceType() == ResourceType.Workspace) {
			return true;
		} else {
			return false;
		}
	}
	
	@Ignore
	private boolean isResourceTypeApplication(Permission permission) {
		if (permission.getResourceType() == ResourceType.Application) {
			return true;
		} else {
			return false;
		}
	}
	
	@Ignore
	private boolean isResourceTypeProject(Permission permission) {
		if (permission.getResourceType() == ResourceType.Project) {
			return true;
		} else {
			return false;
		}
	}
	
	@Ignore
	private boolean isResourceTypeStream(Permission permission) {
		if (permission.getResourceType() == ResourceType.Stream) {
			return true;
		} else {
			return false;
		}
	}
	
	@Ignore
	private boolean isResourceTypeDataService(Permission permission) {
		if (permission.getResourceType() == ResourceType.DataService) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Runs outside JUnit, so it must call setUpBeforeClass itself first; without it PM stays null
	 * and both lists stay empty. It then runs test_has_permission over s_permissions.
	 */
	public static void main(String args[]) throws Exception {
		TestPolicyManager.setUpBeforeClass();
		TestPolicyManager pmTest = new TestPolicyManager();
		pmTest.test_has_permission();
	}

}
