/* HP (OXP) device browser: shows the scan job's status on the scan-in-progress page. */
window.addEventListener('load', function () {
  var status = document.getElementById('scan-status');
  if (!status) {
    return;
  }
  fetch(status.getAttribute('data-status-url'))
    .then(function (response) { return response.text(); })
    .then(function (text) { status.textContent = text; });
});
