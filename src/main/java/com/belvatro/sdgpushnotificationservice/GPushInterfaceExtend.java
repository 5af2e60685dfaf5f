/*
 * Starts the push service at most once per device. It first scans running services for one whose
 * class name matches GPUSH_SERVICE_CLASS_NAME, ignoring case. Only when none is running does it
 * search installed packages for a declared service of that class, and it starts that service by
 * action, pinned to the package that declares it. The method is static and keeps no state, so any
 * component holding a Context can call it.
 */
package com.belvatro.sdgpushnotificationservice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.Iterator;
import java.util.List;

public class GPushInterfaceExtend
{
	/**
	 * The start intent carries this action and is then pinned with setPackage, so it goes to one
	 * chosen package rather than to any app that declares the action.
	 */
	public static final String GPUSH_SERVICE_ACTION_NAME = "com.belvatro.sdgpushnotificationservice.ISDGPushService";
	public static final String GPUSH_SERVICE_CLASS_NAME = "com.belvatro.sdgpushnotificationservice.GPushService";
	
	public static void startGPushService(Context context)
	{
        //检查之前是否已经启动了 GPushService 没有启动再启动.
        if (context != null) {
            //查找启动了 GPushService 的包. 
        	String startedServicePkgName = null;
        	ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (((android.app.ActivityManager)manager) !=  null) {
            	// Integer.MAX_VALUE asks for every running service, so a running instance is not
            	// missed because of a list limit. The first match ends the scan.
            	List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
                if (serviceList != null) {
                	for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                		if (serviceInfo.service.getClassName().equalsIgnoreCase(GPUSH_SERVICE_CLASS_NAME)) {
                			startedServicePkgName = serviceInfo.service.getPackageName();
                			break;
                		}
                	}
                }
            }
            
            // A null or empty package name means no running instance was found, and only then does
            // the install scan run.
            if (startedServicePkgName == null || startedServicePkgName.isEmpty()) 
            {
            	//查找所有包 找到实现ISDGPushService接口的服务. 
            	Intent serviceStartIntent = null;
            	PackageManager packManager = context.getPackageManager();
            	if (packManager != null) {
            		// GET_SERVICES makes PackageManager fill pkgInfo.services; without it,
            		// services is null for every package and no start intent is ever built.
            		List<PackageInfo> pkgInfoList = packManager.getInstalledPackages(PackageManager.GET_SERVICES);
            		if (pkgInfoList != null) {
            			serviceStartIntent = null;
            			PackageInfo pkgInfo;
            			ServiceInfo[] services;
            			for (Iterator<PackageInfo> iterator = pkgInfoList.iterator(); iterator.hasNext(); ) {
            				pkgInfo = (PackageInfo)iterator.next();
            				services = pkgInfo.services;
            				if (services != null) {
            					for (ServiceInfo serviceInfo: services) {
            						if (serviceInfo.name.equalsIgnoreCase(GPUSH_SERVICE_CLASS_NAME)) {
            							serviceStartIntent = new Intent(GPUSH_SERVICE_ACTION_NAME);
                                        serviceStartIntent.setPackage(serviceInfo.packageName);
                                        break;
                					}
                				}
            					
            					// Both breaks stop at the first declaring package. When several
            					// installed apps embed the service, the order of the
            					// installed-package list decides which one is started.
            					if (serviceStartIntent != null) {
            						break;
            					}
                			}
                		}
            			
            			if (serviceStartIntent != null) {
                			//启动 ISDGPushService 服务. 
            				context.startService(serviceStartIntent);
            			}
                	}
                }
            }
        }
	}
}
