package testing

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** Retrofit picks its platform from java.vm.name: named as on a device, it hands its answers to the main looper. */
class DeviceRunListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        System.setProperty("java.vm.name", "Dalvik")
    }
}
