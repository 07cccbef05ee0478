// The start: runs the app under Robolectric as the handheld would, with DataWedgeStandIn answering
// its DataWedge setup, and prints the screen. Left out of the default test run; start it with
//   mvn -q test -Dtest=RunApp [-Dasn=ASN.csv] [-Dreads=READS.txt]
// -Dasn hands the file in as another app would (ACTION_VIEW); -Dreads is read once as one payload.
package stubs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvivan.nyc1.rfid.MainActivity
import com.torvivan.nyc1.rfid.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        val dataWedge = DataWedgeStandIn(RuntimeEnvironment.getApplication())
        val asn = System.getProperty("asn")
        val intent = if (asn == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(asn).absoluteFile), "text/csv")
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        System.getProperty("reads")?.let { dataWedge.read(File(it).readText()) }
        shadowOf(Looper.getMainLooper()).idle()

        fun t(id: Int) = a.findViewById<TextView>(id).text
        println(t(R.id.asn))
        println("Esperados ${t(R.id.stat_exp)} · OK ${t(R.id.stat_ok)} · Faltan ${t(R.id.stat_miss)} · Sobran ${t(R.id.stat_extra)}")
        println(t(R.id.info))
        for (row in rows(a)) println("  " + row.joinToString(" | "))
        println(t(R.id.version))
        println("toast: " + (ShadowToast.getTextOfLatestToast() ?: ""))
    }
}

/** Each row of the list as the adapter binds it: title, sub, count, diff. */
fun rows(a: MainActivity): List<List<String>> {
    val list = a.findViewById<RecyclerView>(R.id.list)
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return (0 until adapter.itemCount).map { i ->
        val h = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(h, i)
        listOf(R.id.title, R.id.sub, R.id.count, R.id.diff).map { h.itemView.findViewById<TextView>(it).text.toString() }
    }
}
