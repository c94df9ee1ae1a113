/*
 * Reports VM and OS details of the device through one static holder object, and every getter
 * forwards to it. The holder's constructor calls reset, which clears the values and immediately
 * reads them again. So the values are filled on first use, and reset refreshes them rather than
 * leaving them empty. The processor count is read live from Runtime on every call.
 */
package com.priraro.mobile.android;

import android.os.Build;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Resetable;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.meta.ClientMetaService;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;

import java.io.IOException;

import javax.inject.Singleton;

@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class ClientMetaServiceImpl implements ClientMetaService, Resetable {
    @Override
    public String getVmName() {
        // The first access here loads SingletonHolder, and the JVM builds INSTANCE once under its
        // class-initialization lock.
        return SingletonHolder.INSTANCE.getVmName();
    }

    @Override
    public String getVmVersion() {
        return SingletonHolder.INSTANCE.getVmVersion();
    }

    @Override
    public String getVmInfo() {
        return SingletonHolder.INSTANCE.getVmInfo();
    }

    @Override
    public String getOsName() {
        return SingletonHolder.INSTANCE.getOsName();
    }

    @Override
    public String getOsVersion() {
        return SingletonHolder.INSTANCE.getOsVersion();
    }

    @Override
    public String getOsInfo() {
        return SingletonHolder.INSTANCE.getOsInfo();
    }

    @Override
    public int getAvailableProcessors() {
        // This is not cached, so each call reflects the processors available now.
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public void reset() {
        SingletonHolder.INSTANCE.reset();
    }

    /**
     * It implements the same interfaces as the outer class, so each outer method forwards
     * one-to-one.
     */
    private static class SingletonHolder implements ClientMetaService, Resetable {
        private static final SingletonHolder INSTANCE = new SingletonHolder();
        private String vmName, vmVersion, vmInfo, osName, osVersion, osInfo;

        @Override
        public String toString() {
            return "SingletonHolder{" +
                    "vmName='" + vmName + '\'' +
                    ", vmVersion='" + vmVersion + '\'' +
                    ", vmInfo='" + vmInfo + '\'' +
                    ", osName='" + osName + '\'' +
                    ", osVersion='" + osVersion + '\'' +
                    ", osInfo='" + osInfo + '\'' +
                    '}';
        }

        private SingletonHolder() {
            // Fills every field right away, so getters never need their own lazy check.
            reset();
        }

        private synchronized void init() throws IOException {

            // The VM is reported as "android"; the Dalvik name and version, SDK level,
            // manufacturer and model go into vmInfo.
            vmName = "android";
            vmVersion = Build.VERSION.RELEASE;
            String dalvikName = System.getProperty("java.vm.name");
            String dalvikVersion = System.getProperty("java.vm.version");
            // For example, VM name A, version 2.1, SDK 28, manufacturer M and model P give
            // "A/2.1;28;M;P"; a missing property appears as "null".
            vmInfo = dalvikName + '/' + dalvikVersion + ';' + Build.VERSION.SDK_INT + ';' + Build.MANUFACTURER + ';' + Build.MODEL;

            // Spaces become underscores, so "Some OS" turns into "Some_OS"; os.name must be set,
            // because replace is called on it.
            osName = System.getProperty("os.name").replace(' ', '_');
            osVersion = System.getProperty("os.version");
            osInfo = System.getProperty("os.arch");

        }

        @Override
        public synchronized void reset() {
            // Clearing and re-reading happen under the same lock as the getters, so a reader never
            // sees a mix of old and new values.
            vmName = vmVersion = vmInfo = osName = osVersion = osInfo = null;
            try {
                init();
            } catch (IOException e) {
                // Any IOException from init becomes the platform's unchecked exception.
                throw new PlatformRuntimeException();
            }
        }

        @Override
        public synchronized String getVmName() {
            return vmName;
        }

        @Override
        public synchronized String getVmVersion() {
            return vmVersion;
        }

        @Override
        public synchronized String getVmInfo() {
            return vmInfo;
        }

        @Override
        public synchronized String getOsName() {
            return osName;
        }

        @Override
        public synchronized String getOsVersion() {
            return osVersion;
        }

        @Override
        public synchronized String getOsInfo() {
            return osInfo;
        }

        @Override
        public int getAvailableProcessors() {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    @Override
    public String toString() {
        return SingletonHolder.INSTANCE.toString();
    }
}
