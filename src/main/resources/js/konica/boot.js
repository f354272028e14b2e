// Konica Minolta i-Option boot page: opens the start page.
window.addEventListener('load', function () {
  var start = document.getElementById('start-link');
  if (start) {
    window.location.href = start.href;
  }
});
