/*
 * Parses text security admin commands (GRANT, REVOKE, ADD, REMOVE, GET) and turns them into calls
 * on a Server or its ServerController, printing results, errors and usage through Console. Input
 * arrives in one of two ways: executeCommand takes a whole command string, splits it on whitespace
 * and dispatches on its first word, while the public process methods drain a StreamTokenizer and
 * pass its remaining tokens straight to one handler. Each handler runs a continueParse method that
 * consumes tokens from a shared iterator in a fixed order and fills a PolicyCommandInfo. On bad
 * input that method prints an error or usage and returns null, and the handler acts only on a
 * non-null result. All members are static and the class holds no fields, so no state carries over
 * between calls.
 */
package com.sybase.esp.cluster.admin;

import com.sybase.esp.cluster.policy.GrantType;
import com.sybase.esp.cluster.policy.GranteeType;
import com.sybase.esp.cluster.policy.ResourceType;
import com.sybase.esp.cluster.policy.RolePermission;
import com.sybase.esp.cluster.policy.UserPermission;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.security.auth.login.LoginException;

public class PolicyCommands {

    /**
     * Prints the keyword that was required next to the one actually read, for example Expecting
     * 'FOR', but found 'TO'.
     */
    private static void printUnexpectedToken(String expectedToken, String actualToken) {
        Console.error("Unexpected token. Expecting '" + expectedToken + "', but found '" + actualToken + "'");
    }

    /**
     * Reads the tokenizer to end of stream into a list and returns an iterator over it, so the
     * StreamTokenizer path feeds the same parsers as the string path. Word tokens and quoted
     * tokens contribute their sval. Any other token becomes its single character, so a ',' yields
     * ",".
     */
    private static Iterator<String> getTokenIterator(StreamTokenizer stk) throws IOException {

        LinkedList<String> tokens = new LinkedList<String>();

        // Digits, '-', '.' and '/' are read as word characters, so a name such as 007 keeps its
        // text instead of becoming a number token with no sval.
        stk.ordinaryChars('-', '9');
        // These syntax-table changes are made on the caller's tokenizer, so they stay in effect
        // for any later reads from it.
        stk.wordChars('-', '9');
        while (stk.nextToken() != StreamTokenizer.TT_EOF) {
            // The character cast is reached for ordinary characters, whose ttype is the character
            // code itself.
            tokens.add(stk.sval != null ? stk.sval : String.valueOf((char) stk.ttype));
        }

        return tokens.iterator();
    }

    /**
     * Tokenizes a security admin command and dispatches it by its first word.
     */
    public static void executeCommand(Server server, String userCommand) throws IOException, ServerErrorException, LoginException{

        //tokenize the user command
        if(userCommand == null || userCommand.isEmpty()) {
            // A null or empty string returns with no message. A whitespace-only string gets past
            // this check and is reported as empty below, because it yields no tokens.
            return;
        }

        //Convert from a character stream to words
        StringTokenizer tk = new StringTokenizer(userCommand);

        // StringTokenizer splits only on whitespace, so quotes have no special meaning here,
        // unlike the StreamTokenizer path. A quoted name containing a space becomes two tokens
        // that keep their quote characters.
        ArrayList<String> tokens = new ArrayList < String > (tk.countTokens());
        while (tk.hasMoreTokens()){
            tokens.add(tk.nextToken());
        }

        Iterator<String> iter = tokens.iterator();

        // getNextToken consumes the command word, so each execute method receives the iterator
        // positioned at the second word.
        String command = getNextToken(iter);
        if (command == null || command.isEmpty()) {
            Console.error("Security admin command is empty.");
            return;
        }

        // Command words are matched case-insensitively. A first word matching none of the five
        // commands falls through without any message.
        if (command.equalsIgnoreCase("GRANT")) {
            executeGrant(server, iter);
        }
        else if (command.equalsIgnoreCase("REVOKE")) {
            executeRevoke(server, iter);
        }
        else if (command.equalsIgnoreCase("ADD")) {
            executeAdd(server, iter);
        }
        else if (command.equalsIgnoreCase("REMOVE")) {
            executeRemove(server, iter);
        }
        else if (command.equalsIgnoreCase("GET")) {
            executeGetCommand(server, iter);
        }
    }

    private static void executeGetCommand(Server server, Iterator<String> iter) throws IOException, ServerErrorException, LoginException{
        String text;


        if (iter == null) {
            return;
        }

        text = getNextToken(iter);
        // Upper-casing before the comparisons makes the subcommand case-insensitive.
        text = (text == null) ? null : text.toUpperCase();

        // At least four characters are required. This lets abbreviations such as PERM or PERMIS
        // through, while shorter words like PER print usage instead.
        if (text == null || text.length() < 4) {
            printGetUsage();
            return;
        }
        // Example: perm becomes PERM, a prefix of PERMISSIONS, so GET perm FOR ROLE r1 lists r1's
        // permissions. ROLES and USERS must be spelled in full, so GET ROLE prints usage.
        if ("PERMISSIONS".startsWith(text)) {
            // GET PERMISSIONS FOR [USER | ROLE] <text>
            getPermissions(server, iter);
        }
        else if (text.equals("ROLES")) {
            // GET ROLES FOR USER <text>
            getRoles(server, iter);
        }
        else if (text.equals("USERS")) {
            // GET USERS
            getUsers(server, iter);
        }
        else {
            printGetUsage();
        }
    }

    /**
     * Handles GET ROLES [FOR USER <name>]. When no FOR clause follows, the parser leaves the
     * grantee unset, and getGrantee's value is passed to server.getRoles as it is.
     */
    private static void getRoles(Server server, Iterator<String> iter) throws IOException, ServerErrorException, LoginException {

        PolicyCommandInfo info;

        if (iter == null) {
            return;
        }

        info = continueParseGetRolesCommand(iter);
        if (info == null) {
            Console.error("Failed to process command.");
            return;
        }

        String[] roles = server.getRoles(info.getGrantee());
        printRoles(roles);
    }

    /**
     * Copying into a TreeSet sorts names in natural String order and drops duplicates. For
     * example, b, a, b prints a then b and reports 2 roles found.
     */
    private static void printRoles(String[] roles) {
        if (roles == null || roles.length == 0) {
            Console.prompt("No roles found");
            return;
        }

        Set<String> orderedRoles = new TreeSet<String>();
        for (String role : roles) {
            orderedRoles.add(role);
        }

        for (String role : orderedRoles) {
            Console.format(1, "Role", role);
        }
        Console.prompt(String.valueOf(orderedRoles.size()) + " roles found.");
    }

    /**
     * Uses the same sort-and-deduplicate step as printRoles, with the label User.
     */
    private static void printUsers(String[] users) {
        if (users == null || users.length == 0) {
            Console.prompt("No users found");
            return;
        }

        Set<String> orderedUsers = new TreeSet<String>();
        for (String user : users) {
            orderedUsers.add(user);
        }

        for (String user : orderedUsers) {
            Console.format(1, "User", user);
        }
        Console.prompt(String.valueOf(orderedUsers.size()) + " users found.");
    }

    /**
     * server.getUsers takes no argument, so any tokens left in iter have no effect on the result.
     */
    private static void getUsers(Server server, Iterator<String> iter) throws IOException, ServerErrorException, LoginException {

        PolicyCommandInfo info;

        if (iter == null) {
            return;
        }

        info = continueParseGetUsersCommand(iter);
        if (info == null) {
            Console.error("Failed to process command.");
            return;
        }

        String[] users = server.getUsers();
        printUsers(users);
    }

    /**
     * Consumes no tokens and returns a fresh info on every call, so trailing words after GET USERS
     * are accepted without error.
     */
    private static PolicyCommandInfo continueParseGetUsersCommand(Iterator<String> iter) throws IOException {

        PolicyCommandInfo info = new PolicyCommandInfo();

        // Just simple commands
        return info;
    }

    /**
     * Lists the accepted GET forms. It is shown whenever a GET subcommand or its arguments fail to
     * parse.
     */
    private static void printGetUsage() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("GET USERS\n");
        buffer.append("GET ROLES\n");
        buffer.append("GET ROLES FOR USER <user-name>\n");
        buffer.append("GET PERMISSIONS FOR ROLE <role-name>\n");
        buffer.append("GET PERMISSIONS FOR USER <user-name>\n");

        Console.prompt(buffer.toString());
    }

    /**
     * Chooses GRANT or REVOKE usage from the same flag the shared parsers receive, so one parser
     * can report errors for both verbs.
     */
    private static void printGrantUsage(boolean granting) {

        if (granting) {
            printGrantUsageX();
        }
        else {
            printRevokeUsageX();
        }
    }

    private static void printGrantUsageX() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("GRANT PERMISSION <privilege> [privilege-type] ON <resource-type> <resource-name> TO ROLE <role-name>\n");
        buffer.append("GRANT PERMISSION <privilege> [privilege-type] ON <resource-type> <resource-name> TO USER <user-name> [WITH GRANT OPTION]\n");
        buffer.append("GRANT ROLE <role-name> TO USER <user-name> [WITH GRANT OPTION]\n");

        Console.prompt(buffer.toString());
    }

    private static void printRevokeUsageX() {

        StringBuffer buffer = new StringBuffer();

        buffer.append("REVOKE PERMISSION <privilege> <privilege-type> FROM ROLE <role-name>\n");
        buffer.append("REVOKE PERMISSION <privilege> [privilege-type] ON <resource-type> <resource-name> FROM ROLE <role-name>\n");
        buffer.append("REVOKE PERMISSION <privilege> [privilege-type] ON <resource-type> <resource-name> FROM USER <user-name>\n");

        Console.prompt(buffer.toString());
    }

    /**
     * Prints each permission's toString text, preceded by an empty column line as a separator.
     */
    private static void printPermissions(RolePermission[] perms) {
        if (perms == null || perms.length == 0) {
            Console.prompt("No permissions found");
            return;
        }

        for (RolePermission permission : perms) {
            Console.columns(0, "");
            Console.columns(0, permission.toString());
        }
    }

    /**
     * Prints user grants the same way as role permissions; only the empty-result message differs.
     */
    private static void printPermissions(UserPermission[] perms) {

        if (perms == null || perms.length == 0) {
            Console.prompt("No grants found");
            return;
        }

        for (UserPermission permission : perms) {
            Console.columns(0, "");
            Console.columns(0, permission.toString());
        }
    }

    /**
     * Parses the rest of GRANT or REVOKE PERMISSION: <privilege> [privilege-type] [ON ANY <type> |
     * ON <type> [<name>]] TO|FROM USER|ROLE <grantee> [WITH GRANT OPTION]. Trace: read ON <type>
     * <name> TO USER bob WITH GRANT OPTION gives privilege read, a privilege type inferred from
     * the type text, grantee bob and grant option true, provided the type has named resources.
     */
    private static PolicyCommandInfo continueParseGrantPermissionCommand(Iterator<String> iter, boolean granting)
        throws IOException {

        String text;
        String terminator;
        ArrayList<String> tokens = new ArrayList<String>();
        boolean sawON = false;
        // Stays true unless a second word before ON or the terminator gives the privilege type
        // explicitly.
        boolean inferPermissionType = true;

        PolicyCommandInfo result = new PolicyCommandInfo();
        result.setGrantType(GrantType.PERMISSION);

        // One parser serves both verbs; only the keyword in front of the grantee type differs.
        terminator = (granting) ? "TO" : "FROM";

        // 1st phase
        // Process up to ON or TO/FROM (privilege & privilege-type)
        while (true) {
            // If tokens run out before ON or the terminator, no grantee can follow, so the command
            // is rejected.
            if (!iter.hasNext()) {
                printGrantUsage(granting);
                return null;
            }
            text = iter.next();
            // Keywords are compared without regard to case. A privilege spelled on, to or from
            // therefore cannot be given, because it would end this phase.
            if (text.equalsIgnoreCase("ON")) {
                sawON = true;
                break;
            }
            else if (text.equalsIgnoreCase(terminator)) {
                break;
            }
            tokens.add(text);
        }

        // One or two words are allowed before ON or the terminator. For example, read TO gives one
        // token and read x TO gives two, while a b c TO is rejected.
        if (tokens.isEmpty()) {
            Console.error("No privilege specified for GRANT PERMISSION command");
            printGrantUsage(granting);
            return null;
        }
        else if (tokens.size() > 2) {
            if (sawON) {
                Console.error("Too many tokens found before 'ON'");
            }
            else {
                Console.error("Too many tokens found before '" + terminator + "'");
            }
            printGrantUsage(granting);
            return null;
        }

        // The 1st phase can be either one of two:
        // PERMISSION <privilege> [privilege-type]
        result.getPermission().setPrivilege(tokens.get(0));
        if (tokens.size() > 1) {
            result.getPermission().setPrivilegeType(tokens.get(1));
            inferPermissionType = false;
        }

        // 2nd phase
        // Process resource type and resource name
        tokens.clear();

        // We are looking for:
        // <PERMISSION> ON [ANY <resource-type> | <resource-type> [<resource-name>] ] TO
        if (sawON) {

            if (!iter.hasNext()) {
                printGrantUsage(granting);
                return null;
            }

            text = iter.next();

            // ANY <type> sets only the resource type and reads no resource name, whatever the
            // type.
            if (text.equalsIgnoreCase("ANY")) {
                // ANY <resource-type>
                if (!iter.hasNext()) {
                    printGrantUsage(granting);
                    return null;
                }

                text = iter.next();
                // fromText returning null means the text names no known type. This branch reports
                // the text and returns null without usage.
                ResourceType rType = ResourceType.fromText(text);
                if (rType == null) {
                    Console.error("Invalid resource type '" + text + "'");
                    return null;
                }
                result.getPermission().setResourceType(rType);
            }
            else {
                // <resource-type> [ <resource-name> ]
                ResourceType rType = ResourceType.fromText(text);
                if (rType == null) {
                    Console.error("Invalid resource type '" + text + "'");
                    return null;
                }
                result.getPermission().setResourceType(rType);

                // Only types whose hasNamedResources is true consume a name token. For other types
                // the next token must already be the terminator.
                if (rType.hasNamedResources()) {
                    // Only resource types with named resources
                    // take a resource name

                    if (!iter.hasNext()) {
                        printGrantUsage(granting);
                        return null;
                    }

                    text = iter.next();
                    result.getPermission().setResource(text);
                }
            }

            // The ON clause must be closed by TO or FROM before the grantee type is read.
            if (!iter.hasNext()) {
                Console.error("Did not find expected token '" + terminator + "'");
                printGrantUsage(granting);
                return null;
            }

            text = iter.next();
            if (!text.equalsIgnoreCase(terminator)) {
                Console.error("Did not find expected token '" + terminator + "'");
                printGrantUsage(granting);
                return null;
            }
        }
        else {
            // Without ON, the loop has already consumed the terminator, and the permission covers
            // ResourceType.All.
            result.getPermission().setResourceType(ResourceType.All);
        }

        // Now we know the resource type... Then we can determine
        // the privilege type. If the privilege type is NOT specified,
        // then the resource type also becomes the permission type.

        if (inferPermissionType) {
            // Example: PERMISSION read ON <type> with no explicit privilege type takes that type's
            // getText() as its privilege type. Without ON, it takes the text of ResourceType.All.
            result.getPermission().setPrivilegeType(result.getPermission().getResourceType().getText());
        }

        text = getNextToken(iter);
        if (text == null) {
            Console.error("Incorrect number of arguments.");
            printGrantUsage(granting);
            return null;
        }
        if (text.equalsIgnoreCase("USER")) {
            result.setGranteeType(GranteeType.USER);
        }
        else if (text.equalsIgnoreCase("ROLE")) {
            result.setGranteeType(GranteeType.ROLE);
        }
        else {
            Console.error("Invalid grantee type '" + text + "'");
            printGrantUsage(granting);
            return null;
        }

        // Now we expect to hear a name...
        text = getNextToken(iter);
        if (text == null) {
            Console.error("Incorrect number of arguments.");
            printGrantUsage(granting);
            return null;
        }
        result.setGrantee(text);

        // The grantee name can end a valid command; further words are accepted only when granting.
        if (!iter.hasNext()) {
            return result;
        }
        else if (!granting) {
            Console.error("Incorrect number of arguments.");
            printGrantUsage(granting);
            return null;
        }

        // WITH GRANT OPTION?
        if (result.getGranteeType() != GranteeType.USER) {
            Console.error("Incorrect number of arguments.");
            printGrantUsage(granting);
            return null;
        }

        // WITH, GRANT and OPTION must follow in that order. Any missing or different word rejects
        // the whole command, and the grant option is set only after all three match.
        text = iter.next();
        if (!text.equalsIgnoreCase("WITH")) {
            Console.error("Invalid token " + text + ". Expecting WITH.");
            printGrantUsage(granting);
            return null;
        }

        if (!iter.hasNext()) {
            printGrantUsage(granting);
            return null;
        }
        text = iter.next();
        if (!text.equalsIgnoreCase("GRANT")) {
            Console.error("Invalid token " + text);
            printGrantUsage(granting);
            return null;
        }

        if (!iter.hasNext()) {
            printGrantUsage(granting);
            return null;
        }
        text = iter.next();
        if (!text.equalsIgnoreCase("OPTION")) {
            Console.error("Invalid token " + text);
            printGrantUsage(granting);
            return null;
        }

        result.setGrantOption(true);
        return result;
    }

    /**
     * Parses <role> TO|FROM USER <user> [WITH GRANT OPTION]. Only USER is accepted as the grantee
     * type, so a role is never granted to a role.
     */
    private static PolicyCommandInfo continueParseGrantRoleCommand(Iterator<String> iter, boolean granting) throws IOException {
        String text;
        String terminator;
        PolicyCommandInfo result = new PolicyCommandInfo();
        result.setGrantType(GrantType.ROLE);

        terminator = (granting) ? "TO" : "FROM";

        text = getNextToken(iter);
        if (text == null) {
            printGrantUsage(granting);
            return null;
        }

        result.setRole(text);

        text = getNextToken(iter);
        if (text == null || text.compareToIgnoreCase(terminator) != 0) {
            printGrantUsage(granting);
            return null;
        }

        text = getNextToken(iter);
        if (text == null || text.compareToIgnoreCase("USER") != 0) {
            printGrantUsage(granting);
            return null;
        }

        result.setGranteeType(GranteeType.USER);

        text = getNextToken(iter);
        if (text == null) {
            printGrantUsage(granting);
            return null;
        }
        result.setGrantee(text);

        text = getNextToken(iter);
        if (text == null) {
            return result;
        }
        else if (!granting) {
            // Words after REVOKE ROLE <role> FROM USER <user> produce an error, and this path
            // prints no usage text.
            Console.error("Incorrect number of arguments.");
            return null;
        }

        if (!text.equalsIgnoreCase("WITH")) {
            Console.error("Invalid token " + text + ". Expecting WITH.");
            printGrantUsage(granting);
            return null;
        }

        // Checking hasNext before each getNextToken keeps text non-null for the equalsIgnoreCase
        // call that follows.
        if (!iter.hasNext()) {
            printGrantUsage(granting);
            return null;
        }
        text = getNextToken(iter);
        if (!text.equalsIgnoreCase("GRANT")) {
            Console.error("Invalid token " + text);
            printGrantUsage(granting);
            return null;
        }

        if (!iter.hasNext()) {
            printGrantUsage(granting);
            return null;
        }
        text = getNextToken(iter);
        if (!text.equalsIgnoreCase("OPTION")) {
            Console.error("Invalid token " + text);
            printGrantUsage(granting);
            return null;
        }

        result.setGrantOption(true);
        return result;
    }

    private static void executeGrant(Server server, Iterator<String> iter)
        throws IOException, ServerErrorException, LoginException {

        String text;
        text = getNextToken(iter);
        if (text == null) {
            printGrantUsage(true);
            return;
        }

        // Uses the same four-character rule as GET: PERM through PERMISSION select a permission
        // grant, while ROLE must match exactly after upper-casing.
        if (text.length() < 4) {
            printGrantUsage(true);
            return;
        }

        text = text.toUpperCase();

        if ("PERMISSION".startsWith(text)) {
            // GRANT PERMISSION
            grantPermission(server, iter);
        }
        else if ("ROLE".equals(text)) {
            // GRANT ROLE
            grantRole(server, iter);
        }
        else {
            printGrantUsage(true);
        }
    }

    /**
     * A user grant passes its grant-option flag. A role grant takes no flag, since the parser
     * rejects the option for roles.
     */
    private static void grantPermission(Server server, Iterator<String> iter)
        throws IOException, ServerErrorException, LoginException {

        PolicyCommandInfo info = continueParseGrantPermissionCommand(iter, true);
        if (info == null) {
            Console.error("Failed to process command.");
            return;
        }

        ServerController controller = server.getServerController();

        if (info.getGranteeType() == GranteeType.USER) {
            controller.grantPermissionToUser(
                info.getPermission(),
                info.getGrantee(),
                info.getGrantOption());
        }
        else if (info.getGranteeType() == GranteeType.ROLE) {
            controller.grantPermissionToRole(
                info.getPermission(),
                info.getGrantee());
        }
    }

    /**
     * The role, the user and the grant-option flag all come from continueParseGrantRoleCommand.
     * Nothing reaches the controller when parsing fails.
     */
    private static void grantRole(Server server, Iterator<String> iter) throws IOException, ServerErrorException, LoginException {
        PolicyCommandInfo info = continueParseGrantRoleCommand(iter, true);
        if (info == null) {
            Console.error("Failed to process command.");
            return;
        }

        ServerController controller = server.getServerController();
        controller.grantRoleToUser(
            info.getRole(),
            info.getGrantee(),
            info.getGrantOption());
    }

    private static void executeRevoke(Server server, Iterator<String> iter) throws IOException, ServerErrorException, LoginException {

        String text;

        text = getNextToken(iter);
        if (text == null) {
            printGrantUsage(false);
            return;
        }

        // The minimum length is taken from PERM, which is 4, the shortest accepted abbreviation of
        // PERMISSION.
        int count = "PERM".length();
        if (text.length() < count) {
            printGrantUsage(false);
            return;
        }

        text = text.toUpperCase();

        // Example: REVOKE perm read FROM USER bob upper-cases to PERM, which is a prefix of
        // PERMISSION, and revokes read from bob.
        if ("PERMISSION".startsWith(text)) {
            // REVOKE PERMISSION
            revokePermission(server, iter);
        }
        else if ("ROLE".equalsIgnoreCase(text)) {
            // REVOKE ROLE
            revokeRole(server, iter);
        }
        else {
            printGrantUsage(false);
        }
    }

    /**
     * Revoke calls take no grant option. When revoking, the parser has already rejected any words
     * after the grantee.
     */
    private static void revokePermission(Server server, Iterator<String> iter)
        throws IOException, ServerErrorException, LoginException {

        PolicyCommandInfo info = continueParseGrantPermissionCommand(iter, false);
        if (info == null) {
            Console.error("Failed to process command.");
            return;
        }

        ServerController controller = server.getServerController();
        if (info.getGranteeType() == GranteeType.USER) {
            controller.revokePermissionFromUser(
                info.getPermission(),
                info.getGrantee());
        }
        else if (info.getGranteeType() == GranteeType.ROLE) {
            controller.revokePermissionFromRole(
                info.getPermission(),
                info.getGrantee());
        }
    }

    /**
     * The parser requires FROM USER here, so a role is only ever revoked from a user.
     */
    private static void revokeRole(Server server, Iterator<String> iter) throws IOException, ServerErrorException, LoginException {
        PolicyCommandInfo info = continueParseGrantRoleCommand(iter, false);
        if (info == null) {
            Console.error("Failed to process command.");
            return;
        }

        ServerController controller = server.getServerController();
        controller.revokeRoleFromUser(
            info.getRole(),
            info.getGrantee());
    }

    /**
     * ROLE is the only valid ADD target. Any other word, or none, prints ADD usage.
     */
    private static void executeAdd(Server server, Iterator<String> iterator) throws IOException, ServerErrorException, LoginException {

        String token;

        if (iterator == null) {
            return;
        }

        token = getNextToken(iterator);
        if (token == null) {
            printAddUsage();
            return;
        }

        if (token.equalsIgnoreCase("ROLE")) {
            // ADD ROLE
            addRole(server, iterator);
        }
        else {
            printAddUsage();
        }
    }

    /**
     * ROLE is the only valid REMOVE target. Any other word, or none, prints REMOVE usage.
     */
    private static void executeRemove(Server server, Iterator<String> iterator) throws ServerErrorException, LoginException, IOException {

        String token;

        if (iterator == null) {
            return;
        }

        token = getNextToken(iterator);
        if (token == null) {
            printRemoveUsage();
            return;
        }

        if (token.equalsIgnoreCase("ROLE")) {
            // REMOVE ROLE
            removeRole(server, iterator);
        }
        else {
            printRemoveUsage();
        }
    }

    /**
     * Also called directly by processAddRole, where the iterator starts at the role name.
     */
    private static void addRole(Server server, Iterator<String> iterator) throws ServerErrorException, LoginException, IOException {
        PolicyCommandInfo info = continueParseAddRoleCommand(iterator);
        if (info == null) {
            Console.error("Failed to process ADD ROLE command.");
            return;
        }

        server.getServerController().addRole(info.getRole());
    }

    private static void removeRole(Server server, Iterator<String> iterator) throws ServerErrorException, LoginException, IOException {

        PolicyCommandInfo info = continueParseRemoveRoleCommand(iterator);
        if (info == null) {
            Console.error("Failed to process REMOVE ROLE command.");
            return;
        }

        server.getServerController().removeRole(info.getRole());
    }

    /**
     * Requires exactly one token, the role name. ADD ROLE ops passes ops on, while ADD ROLE ops
     * extra is rejected as too many arguments.
     */
    private static PolicyCommandInfo continueParseAddRoleCommand(Iterator<String> iter)
    {
        String roleName;
        PolicyCommandInfo result;

        if (!iter.hasNext()) {
            printAddUsage();
            return null;
        }

        result = new PolicyCommandInfo();

        roleName = getNextToken(iter);
        if (roleName == null) {
            Console.error("No role name specified for ADD ROLE command");
            printAddUsage();
        }

        result.setRole(roleName);

        if (iter.hasNext()) {
            Console.error("Too many arguments for ADD command");
            printAddUsage();
            return null;
        }

        return result;
    }

    /**
     * The hasNext check below guarantees a token before iter.next is called. As with ADD, exactly
     * one name is allowed.
     */
    private static PolicyCommandInfo continueParseRemoveRoleCommand(Iterator<String> iter) {

        String roleName;
        PolicyCommandInfo result;

        if (!iter.hasNext()) {
            printRemoveUsage();
            return null;
        }

        result = new PolicyCommandInfo();

        roleName = iter.next();
        if (roleName == null) {
            Console.error("No role name specified for REMOVE ROLE command");
            printRemoveUsage();
        }

        result.setRole(roleName);

        if (iter.hasNext()) {
            Console.error("Too many arguments for REMOVE ROLE command");
            printRemoveUsage();
            return null;
        }

        return result;
    }

    private static void printAddUsage() {

        StringBuffer buffer = new StringBuffer();

        buffer.append("ADD ROLE <role-name>\n");

        Console.prompt(buffer.toString());
    }

    private static void printRemoveUsage() {

        StringBuffer buffer = new StringBuffer();

        buffer.append("REMOVE ROLE <role-name>\n");

        Console.prompt(buffer.toString());
    }

    /**
     * Dispatches on the parsed grantee type, because users and roles return different permission
     * array types, each printed by its own printPermissions overload.
     */
    private static void getPermissions(Server server, Iterator<String> iter)
        throws IOException, ServerErrorException, LoginException {

        if (iter == null) {
            return;
        }

        PolicyCommandInfo info = continueParseGetPermissionCommand(iter);
        if (info == null) {
            Console.error("Failed to process command.");
            return;
        }

        if (info.getGranteeType() == GranteeType.USER) {
            UserPermission[] permissions = server.getPermissionsForUser(info.getGrantee());
            printPermissions(permissions);
        }
        else if (info.getGranteeType() == GranteeType.ROLE) {
            RolePermission[] permissions = server.getPermissionsForRole(info.getGrantee());
            printPermissions(permissions);
        }
    }

    /**
     * The tokenizer must be positioned after GET PERMISSIONS, since getPermissions expects FOR as
     * the next token.
     */
    public static void processGetPermissions(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {
        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        getPermissions(server, iter);
    }

    /**
     * Accepts exactly FOR USER|ROLE <name>. For example, FOR ROLE admin sets ROLE and admin, while
     * FOR ROLE admin x is rejected as too many arguments.
     */
    private static PolicyCommandInfo continueParseGetPermissionCommand(Iterator<String> iter) throws IOException {

        String text;
        PolicyCommandInfo result;

        result = new PolicyCommandInfo();

        if (!iter.hasNext()) {
            // No arguments?
            Console.error("Too few arguments for GET PERMISSIONS");
            printGetUsage();
            return null;
        }

        // i.e. GET PERMISSIONS FOR [USER | ROLE] <name>
        text = getNextToken(iter);
        String expected = "FOR";
        // text is non-null here because hasNext was checked just above.
        if (!text.equalsIgnoreCase(expected)) {
            printUnexpectedToken(expected, text);
            printGetUsage();
            return null;
        }

        if (!iter.hasNext()) {
            Console.error("No token found after FOR");
            printGetUsage();
            return null;
        }

        text = getNextToken(iter);

        if (text.equalsIgnoreCase("USER")) {
            result.setGranteeType(GranteeType.USER);
        }
        else if (text.equalsIgnoreCase("ROLE")) {
            result.setGranteeType(GranteeType.ROLE);
        }
        else {
            Console.error("Invalid grantee type '" + text + "'");
            printGetUsage();
            return null;
        }

        if (!iter.hasNext()) {
            printGetUsage();
            return null;
        }

        String name = getNextToken(iter);
        result.setGrantee(name);

        if (iter.hasNext()) {
            Console.error("Too many arguments for GET command");
            printGetUsage();
            return null;
        }

        return result;
    }

    /**
     * GET ROLES alone returns an info with no grantee set. Otherwise FOR USER <name> must follow,
     * and tokens after the name are not checked.
     */
    private static PolicyCommandInfo continueParseGetRolesCommand(Iterator<String> iter) throws IOException {

        String text;
        PolicyCommandInfo info;

        info = new PolicyCommandInfo();

        text = getNextToken(iter);
        if (text == null) {
            return info;
        }

        if (!text.equalsIgnoreCase("FOR")) {
            printGetUsage();
            return null;
        }

        text = getNextToken(iter);
        if (text == null || !text.equalsIgnoreCase("USER")) {
            printGetUsage();
            return null;
        }

        text = getNextToken(iter);
        if (text == null) {
            printGetUsage();
            return null;
        }

        info.setGrantee(text);
        return info;
    }

    /**
     * The tokenizer is expected to be positioned after GET USERS. Any remaining tokens are
     * collected and then ignored.
     */
    public static void processGetUsers(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {

        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        getUsers(server, iter);
    }

    /**
     * The tokenizer must be positioned after GET ROLES, so the remaining tokens are either nothing
     * or FOR USER <name>.
     */
    public static void processGetRoles(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {

        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        getRoles(server, iter);
    }

    /**
     * Returns null at the end of input instead of throwing NoSuchElementException; this is how the
     * parsers detect a missing argument.
     */
    private static String getNextToken(Iterator<String> iterator) {

        if (!iterator.hasNext()) {
            return null;
        }

        return iterator.next();
    }

    /**
     * The tokenizer must be positioned so that the role name is the only token left.
     */
    public static void processAddRole(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {

        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        addRole(server, iter);
    }

    /**
     * The tokenizer must be positioned so that the role name is the only token left.
     */
    public static void processRemoveRole(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {

        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        removeRole(server, iter);
    }

    /**
     * The remaining tokens must begin with the privilege, as they would after REVOKE PERMISSION.
     */
    public static void processRevokePermission(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {

        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        revokePermission(server, iter);
    }

    /**
     * The remaining tokens must begin with the role name, followed by FROM USER <user>.
     */
    public static void processRevokeRole(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {
        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        revokeRole(server, iter);
    }

    /**
     * The remaining tokens must begin with the privilege, as they would after GRANT PERMISSION.
     */
    public static void processGrantPermission(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {
        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        grantPermission(server, iter);
    }

    /**
     * The remaining tokens must begin with the role name, followed by TO USER <user> and an
     * optional WITH GRANT OPTION.
     */
    public static void processGrantRole(Server server, StreamTokenizer stk) throws IOException, LoginException, ServerErrorException {
        if (stk == null) {
            return;
        }

        Iterator<String> iter = getTokenIterator(stk);
        grantRole(server, iter);
    }
}
