/*
 * Every method forwards to the FragmentManager that host.getFragmentManager() returns at the
 * moment of the call, so the controller keeps no manager of its own and picks up whatever the host
 * hands back each time. The boolean methods return the manager's answer unchanged.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentController {
   public final FragmentHost host;

   public FragmentController(FragmentHost host) {
      this.host = host;
   }

   /**
    * The callbacks are passed through W90.h with the text "callbacks == null" and cast back to
    * FragmentHost before the controller is built.
    */
   public static FragmentController createController(FragmentHost callbacks) {
      return new FragmentController((FragmentHost) W90.h(callbacks, "callbacks == null"));
   }

   public void attachHost(Fragment fragment) {
      FragmentManager fm = this.host.getFragmentManager();
      // The host is passed twice, once per parameter, together with the fragment.
      fm.m(this.host, this.host, fragment);
   }

   public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
      // View creation for a tag goes to the object that the manager's x0() returns, with all four
      // arguments unchanged.
      return this.host.getFragmentManager().x0().onCreateView(parent, name, context, attrs);
   }

   public void c() {
      this.host.getFragmentManager().y();
   }

   public boolean d(MenuItem item) {
      return this.host.getFragmentManager().B(item);
   }

   public void e() {
      this.host.getFragmentManager().C();
   }

   public void f() {
      this.host.getFragmentManager().E();
   }

   public void g() {
      this.host.getFragmentManager().N();
   }

   public void h() {
      this.host.getFragmentManager().R();
   }

   public void i() {
      this.host.getFragmentManager().S();
   }

   public void j() {
      this.host.getFragmentManager().U();
   }

   public boolean k() {
      // The argument is always true here; b0's result is returned as is.
      return this.host.getFragmentManager().b0(true);
   }

   public FragmentManager getSupportFragmentManager() {
      return this.host.getFragmentManager();
   }

   public void m() {
      this.host.getFragmentManager().V0();
   }
}
