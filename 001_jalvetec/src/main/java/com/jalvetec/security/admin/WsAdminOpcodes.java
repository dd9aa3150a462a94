package com.jalvetec.security.admin;

import com.jalvetec.util.OpCode;
import com.jalvetec.util.OpCodeGroup;

import java.util.Vector;

/**
 * This class contains all core opcodes registering into the security mechanism.
 * All opcodes should be registered at this point and use to authorize user operations. 
*/
public class WsAdminOpcodes {
	
	public static OpCode OPCODE_ADD_USER = new OpCode("Add User");
	public static OpCode OPCODE_REMOVE_USER = new OpCode("Remove User");
	public static OpCode OPCODE_UPDATE_USER = new OpCode("Update User");
	public static OpCode OPCODE_GET_USER = new OpCode("Get User");
	
	public static OpCode OPCODE_ADD_PROFILE = new OpCode("Add Profile");
	public static OpCode OPCODE_REMOVE_PROFILE = new OpCode("Remove Profile");
	public static OpCode OPCODE_UPDATE_PROFILE = new OpCode("Update Profile");
	public static OpCode OPCODE_GET_PROFILE = new OpCode("Get Profile");
	
	public static OpCode OPCODE_GET_USER_LOGGED = new OpCode("Get User Logged");
	public static OpCode OPCODE_FORCE_LOGOUT = new OpCode("Force Logout");
	
	public static OpCode OPCODE_GET_OPCODES = new OpCode("Get OpCodes");
	
	public static OpCode OPCODE_ADD_OPCODE = new OpCode("Add OpCode");
	public static OpCode OPCODE_ADD_OPCODES = new OpCode("Add OpCodes");
	
	public static OpCode OPCODE_SET_CONFIG = new OpCode("System Administration");
	public static OpCode OPCODE_CHANGE_PASSWORD = new OpCode("Change Password");
	
	public static OpCode OPCODE_UPDATE_LICENSE = new OpCode("Update License");
	
	public static OpCode OPCODE_GET_AUDIT_TRAIL = new OpCode("Get Audit Trail");
	
	public static OpCode OPCODE_ADD_VIEW = new OpCode("Add View");
	public static OpCode OPCODE_REMOVE_VIEW = new OpCode("Remove View");
	public static OpCode OPCODE_UPDATE_VIEW = new OpCode("Update View");
	public static OpCode OPCODE_GET_VIEW = new OpCode("Get View");
	
	public static OpCode OPCODE_SYS_ADMIN = new OpCode("system_administration", "System Administration");
	
	public static OpCode OPCODE_ADD_THRESHOLD_ALARM = new OpCode("Add Threshold Alarm");	
	
	
	public static OpCodeGroup systemAdminGroup = new OpCodeGroup("System Administration", null, true);
	public static OpCodeGroup usersManageGroup = new OpCodeGroup("Users Management", null, true);
	public static OpCodeGroup profilesManageGroup = new OpCodeGroup("Profiles Management", null, true);
	public static OpCodeGroup viewsManageGroup = new OpCodeGroup("Views Management", null, true);
	public static OpCodeGroup thresholdAlarmManageGroup = new OpCodeGroup("Threshold Alarms Management", null, true);
	public static Vector<OpCodeGroup> opcodeGroups = new Vector<OpCodeGroup>();	
	
	// Admin opcodes Group
	public static OpCodeGroup adminOpCodesGroup = new OpCodeGroup("Administration Operations", null, true);
	
	static 
	{
		adminOpCodesGroup.add(OPCODE_GET_USER); // Allow to get the specific user and their opcodes attached to it.
		adminOpCodesGroup.add(OPCODE_GET_USER_LOGGED); // Allow to query if a user is logged or not into the session.
		adminOpCodesGroup.add(OPCODE_ADD_USER); // Allow to add users.
		adminOpCodesGroup.add(OPCODE_REMOVE_USER); // Allow to remove users.
		adminOpCodesGroup.add(OPCODE_UPDATE_USER); // Allow to update user's data.
		adminOpCodesGroup.add(OPCODE_FORCE_LOGOUT); // Allow to force the logout for one user (login sessions).
		adminOpCodesGroup.add(OPCODE_GET_PROFILE); // Allow to get the specific profile with their opcodes attached to it.
		adminOpCodesGroup.add(OPCODE_ADD_PROFILE); // Allow to add profiles.
		adminOpCodesGroup.add(OPCODE_REMOVE_PROFILE); // Allow to remove profiles.
		adminOpCodesGroup.add(OPCODE_UPDATE_PROFILE); // Allow to update profiles.
		adminOpCodesGroup.add(OPCODE_GET_OPCODES); // Allow to get the OpCodes available into the system.
		adminOpCodesGroup.add(OPCODE_SET_CONFIG); // Allow to set the configuration into the system.
		adminOpCodesGroup.add(OPCODE_CHANGE_PASSWORD); // Allow to change the password of the user.
		adminOpCodesGroup.add(OPCODE_GET_AUDIT_TRAIL); // Allow to get the Admin Audit trail report.
		
		// System Administration Group
		systemAdminGroup.add(OPCODE_SET_CONFIG);

		// Users Manage Group
		usersManageGroup.add(OPCODE_GET_USER); // Allow to get the specific user and their opcodes attached to it.
		usersManageGroup.add(OPCODE_ADD_USER); // Allow to add users.
		usersManageGroup.add(OPCODE_REMOVE_USER); // Allow to remove users.
		usersManageGroup.add(OPCODE_UPDATE_USER); // Allow to update user's data.
		usersManageGroup.add(OPCODE_FORCE_LOGOUT); // Allow to force the logout for one user (login sessions).
		usersManageGroup.add(OPCODE_CHANGE_PASSWORD); // Allow to change the password of the user.
		
		// Profiles Manage Group
		profilesManageGroup.add(OPCODE_GET_PROFILE); // Allow to get the specific profile with their opcodes attached to it.
		profilesManageGroup.add(OPCODE_ADD_PROFILE); // Allow to add profiles.
		profilesManageGroup.add(OPCODE_REMOVE_PROFILE); // Allow to remove profiles.
		profilesManageGroup.add(OPCODE_UPDATE_PROFILE); // Allow to update profiles.
		profilesManageGroup.add(OPCODE_GET_OPCODES); // Allow to get the OpCodes available into the system.
		
		// Views Manage Group
		viewsManageGroup.add(OPCODE_ADD_VIEW);
		viewsManageGroup.add(OPCODE_REMOVE_VIEW);
		viewsManageGroup.add(OPCODE_UPDATE_VIEW);
		viewsManageGroup.add(OPCODE_GET_VIEW);
		
		// Threshold Alarms Manage Group
		thresholdAlarmManageGroup.add(OPCODE_ADD_THRESHOLD_ALARM);
		
		opcodeGroups.add(systemAdminGroup);
		opcodeGroups.add(usersManageGroup);
		opcodeGroups.add(profilesManageGroup);
		opcodeGroups.add(viewsManageGroup);
		opcodeGroups.add(thresholdAlarmManageGroup);
		
	}	
}
