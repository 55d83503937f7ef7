package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Forwards host events to the host's fragment manager. The manager is fetched from the host on
 * every call rather than kept.
 */
public class YE {
   public final FragmentHost a;

   public YE(FragmentHost a) {
      this.a = a;
   }

   public static YE b(FragmentHost callbacks) {
      return new YE((FragmentHost) W90.h(callbacks, "callbacks == null"));
   }

   public void a(Fragment fragment) {
      FragmentManager fm = this.a.getFragmentManager();
      FragmentHost host = this.a;
      // The host is passed as two separate arguments of m.
      fm.m(host, host, fragment);
   }

   public View n(View parent, String name, Context context, AttributeSet attrs) {
      return this.a.getFragmentManager().x0().onCreateView(parent, name, context, attrs);
   }

   public void c() {
      this.a.getFragmentManager().y();
   }

   public boolean d(MenuItem item) {
      return this.a.getFragmentManager().B(item);
   }

   public void e() {
      this.a.getFragmentManager().C();
   }

   public void f() {
      this.a.getFragmentManager().E();
   }

   public void g() {
      this.a.getFragmentManager().N();
   }

   public void h() {
      this.a.getFragmentManager().R();
   }

   public void i() {
      this.a.getFragmentManager().S();
   }

   public void j() {
      this.a.getFragmentManager().U();
   }

   public boolean k() {
      // Returns the result of b0 with its flag always set to true.
      return this.a.getFragmentManager().b0(true);
   }

   public FragmentManager l() {
      return this.a.getFragmentManager();
   }

   public void m() {
      this.a.getFragmentManager().V0();
   }
}
