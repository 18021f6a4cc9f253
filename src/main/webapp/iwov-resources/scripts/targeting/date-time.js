// Time offset for targeting rules (runtime.controller.impl.TargetingSetupController, runtime.ClientTime): the
// browser's standard (daylight-saving free) offset from GMT in milliseconds goes into cookie iwTargetingTimeOffset,
// then the page is loaded again.
(function () {
  var year = new Date().getFullYear();
  var minutes = Math.max(new Date(year, 0, 1).getTimezoneOffset(), new Date(year, 6, 1).getTimezoneOffset());
  document.cookie = "iwTargetingTimeOffset=" + (-minutes * 60000) + "; path=/";
  window.location.reload();
})();
